#!/usr/bin/env python3
"""Stand-in for the four hosts the app calls, none of which can be had here, on one port of
127.0.0.1 (python3 stubs/server.py [port], default 18765). Each answer is computed from the request
and stubs/data.json:

  /panel/   the app's PHP panel: app_config.php, get_channels.php, add_channel.php, delete_channel.php,
            get_server.php, get_apps.php, api.php?action=verify_status|register_subscription|profile,
            and the pages its settings link to. The subscription check never answers "active".
  /portal/  the TV portal: its home page (channel web ids) and live-ping.php with timed bans.
  /github/  GitHub's releases API: repos/{owner}/{repo}/releases/latest and the release's .apk.
  /bkash/   bKash's tokenized checkout (a billing service): token grant, create, execute (never paid),
            and the payment page that create hands out.
  /hls/     a small HLS playlist for each channel link.
"""
import io, json, os, secrets, sys, threading, time, zipfile
from datetime import date
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 18765
BASE = 'http://127.0.0.1:%d' % PORT
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data.json')) as f:
    DATA = json.loads(f.read().replace('{base}', BASE))
LOCK = threading.Lock()
channels = list(DATA['channels'])
images = {}
pings = []
banned_since = {}
sessions = set()
tokens = set()
payments = {}
completed_txns = set()  # bKash transactions that completed: this stand-in takes no payment, so none


def apk_file():
    out = io.BytesIO()
    with zipfile.ZipFile(out, 'w') as z:
        z.writestr('AndroidManifest.xml', 'PLAYBOX ' + DATA['github']['tag_name'])
    return out.getvalue()


APK = apk_file()
PNG = bytes.fromhex('89504e470d0a1a0a0000000d4948445200000001000000010806000000'
                    '1f15c4890000000d49444154789c63d0ab35fa0f00039701ddcce659270000000049454e44ae426082')


def account(phone):
    return next((a for a in DATA['accounts'] if a['phone_number'] == phone), None)


def verify(req):
    a = account(req.get('phone_number'))
    if a is None:
        return {'status': 'not_found', 'message': 'No subscription found for this number.'}
    if a['expiry_date'] < date.today().isoformat():
        return {'status': 'expired', 'message': 'Subscription expired on %s.' % a['expiry_date']}
    key = a.get('activation_key')
    if key and not req.get('activation_code'):
        return {'status': 'require_key', 'message': 'Enter the activation key.'}
    if key and req.get('activation_code') != key:
        return {'status': 'invalid_key', 'message': 'Incorrect activation key.'}
    if a.get('device_id') and a['device_id'] != req.get('device_id'):
        return {'status': 'device_mismatch', 'message': 'Account is active on another device.'}
    # The purchase check stays in force: whatever the account says, no subscription is activated here.
    return {'status': 'inactive', 'message': 'This stand-in activates no subscription (account %s).'
            % a['status'].lower()}


def register(req):
    if req.get('txn_id') not in completed_txns:
        return {'status': 'error', 'message': 'Transaction %s is not verified.' % req.get('txn_id')}
    return {'status': 'success', 'message': 'Subscription registered.'}


def profile(req):
    a = account(req.get('phone_number'))
    if a is None:
        return {'status': 'error', 'message': 'Profile not found.'}
    p = {k: a.get(k) for k in ('user_name', 'phone_number', 'payment_number', 'package_name', 'purchase_date',
                               'expiry_date', 'package_type', 'max_devices')}
    p['devices_used'] = 1 if a.get('device_id') else 0
    p['is_unlimited'] = a['package_type'] == 'Lifetime'
    p['account_status'] = 'Expired' if a['expiry_date'] < date.today().isoformat() else a['status']
    return {'status': 'success', 'profile': p}


def channel_json(c):
    return dict(c, channel_link=c.get('channel_link') or '%s/hls/%s.m3u8' % (BASE, c['channel_id']),
                channel_image_url=c.get('channel_image_url') or '%s/img/%s.png' % (BASE, c['channel_id']),
                is_active=c.get('is_active', 1))


def ping(q):
    did = q.get('did', '')
    with LOCK:
        pings.append(q)
        watching = {p.get('did') for p in pings if p.get('id') == q.get('id') and 'bye' not in p}
    for ban in (b for b in DATA['bans'] if b['device_id'] == did):
        # a ban runs for its seconds from the device's first ping
        left = int(banned_since.setdefault(did, time.time()) + ban['seconds'] - time.time())
        if left > 0:
            return 403, {'banned': True, 'msg': ban['msg'], 'contact': ban['contact'], 'left': left}
    return 200, {'banned': False, 'id': q.get('id'), 'viewers': len(watching)}


def portal_home():
    links = ''.join('<a href="#" onclick="playChannel(this, \'%s\')" class="ch"><img src="%s/img/%s.png" alt="%s"></a>\n'
                    % (c['id'], BASE, c['id'], c['name']) for c in DATA['portal_channels'])
    return '<html><body><h1>TV Portal</h1>\n%s</body></html>' % links


def release():
    g = DATA['github']
    return {'tag_name': g['tag_name'], 'body': g['body'], 'published_at': g['published_at'],
            'assets': [{'name': g['asset'], 'size': len(APK),
                        'browser_download_url': '%s/github/download/%s/%s' % (BASE, g['tag_name'], g['asset'])}]}


def bkash(path, headers, req):
    creds = DATA['bkash']
    if path.endswith('/token/grant'):
        if (headers.get('username'), headers.get('password'), req.get('app_key'), req.get('app_secret')) != \
                (creds['username'], creds['password'], creds['app_key'], creds['app_secret']):
            return {'statusCode': '2001', 'statusMessage': 'Invalid app key or secret'}
        token = secrets.token_hex(16)
        tokens.add(token)
        return {'id_token': token, 'token_type': 'Bearer', 'statusCode': '0000', 'statusMessage': 'Successful'}
    if headers.get('Authorization') not in tokens or headers.get('X-APP-Key') != creds['app_key']:
        return {'statusCode': '2079', 'statusMessage': 'Invalid token or app key'}
    if path.endswith('/create'):
        pid = 'TR' + secrets.token_hex(8).upper()
        payments[pid] = req
        return {'paymentID': pid, 'bkashURL': '%s/bkash/pay/%s' % (BASE, pid), 'statusCode': '0000',
                'statusMessage': 'Successful', 'amount': req.get('amount')}
    if path.endswith('/execute'):
        pid = req.get('paymentID')
        if pid not in payments:
            return {'statusCode': '2117', 'statusMessage': 'Invalid paymentID'}
        return {'paymentID': pid, 'transactionStatus': 'Initiated', 'amount': payments[pid].get('amount'),
                'statusCode': '2056', 'statusMessage': 'Payment not completed: this stand-in takes no payment.'}
    return None


def pay_page(pid):
    p = payments.get(pid)
    if p is None:
        return None
    back = p['callbackURL'] + ('&' if '?' in p['callbackURL'] else '?') + 'paymentID=' + pid + '&status='
    return ('<html><body><h2>bKash payment %s</h2><p>Amount: %s BDT from %s</p>'
            '<a href="%ssuccess">Pay</a> <a href="%sfailure">Fail</a> <a href="%scancel">Cancel</a></body></html>'
            % (pid, p.get('amount'), p.get('payerReference'), back, back, back))


def hls(name):
    cid = name[:-len('.m3u8')]
    segs = ''.join('#EXTINF:4.0,\n/hls/%s/%d.ts\n' % (cid, i) for i in range(3))
    return '#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n%s#EXT-X-ENDLIST\n' % segs


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, kind='application/json', headers=()):
        if not isinstance(body, bytes):
            body = (json.dumps(body) if kind == 'application/json' else body).encode()
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def do_GET(self):
        self.route('GET', b'')

    def do_POST(self):
        self.route('POST', self.body())

    def route(self, method, raw):
        url = urlsplit(self.path)
        path, q = url.path, {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            req = json.loads(raw) if raw and 'json' in (self.headers.get('Content-Type') or '') else {}
        except ValueError:
            req = {}
        if path == '/panel/app_config.php':
            return self.send(200, {'success': True, 'settings': DATA['settings'], 'care_numbers': DATA['care_numbers'],
                                   'packages': DATA['packages'], 'latest_apk': DATA['latest_apk']})
        if path == '/panel/get_channels.php':
            return self.send(200, {'success': True, 'channels': [channel_json(c) for c in channels]})
        if path == '/panel/add_channel.php' and method == 'POST':
            return self.send(200, self.add_channel(raw))
        if path == '/panel/delete_channel.php' and method == 'POST':
            cid = parse_qs(raw.decode()).get('channelId', [''])[0]
            with LOCK:
                found = [c for c in channels if c['channel_id'] == cid]
                for c in found:
                    channels.remove(c)
            return self.send(200, {'success': bool(found), 'message': 'Deleted' if found else 'No channel ' + cid})
        if path == '/panel/get_server.php':
            return self.send(200, {'success': True, 'servers': DATA['servers']})
        if path == '/panel/get_apps.php':
            return self.send(200, {'success': True, 'apps': DATA['apps']})
        if path == '/panel/api.php':
            action = {'verify_status': verify, 'register_subscription': register, 'profile': profile}.get(q.get('action'))
            if action and method == 'POST':
                return self.send(200, action(req))
            return self.send(400, {'status': 'error', 'message': 'Unknown action'})
        if path.startswith('/panel/uploads/') and path[15:] in images:
            return self.send(200, images[path[15:]], 'image/png')
        if path.startswith('/panel/apk/') or path.startswith('/github/download/'):
            return self.send(200, APK, 'application/vnd.android.package-archive')
        if path.startswith('/panel/'):
            return self.send(200, '<html><body><h1>PLAYBOX %s</h1></body></html>' % path[7:], 'text/html')
        if path == '/portal/':
            return self.send(200, portal_home(), 'text/html', [('Set-Cookie', self.session())])
        if path == '/portal/live-ping.php':
            code, body = ping(q)
            return self.send(code, body, headers=[('Set-Cookie', self.session())])
        if path == '/github/repos/%s/releases/latest' % DATA['github']['repo']:
            return self.send(200, release())
        if path.startswith('/bkash/tokenized/checkout/'):
            answer = bkash(path, self.headers, req)
            if answer is not None:
                return self.send(200, answer)
        if path.startswith('/bkash/pay/') and (page := pay_page(path[11:])):
            return self.send(200, page, 'text/html')
        if path.startswith('/hls/') and path.endswith('.m3u8'):
            return self.send(200, hls(path[5:]), 'application/vnd.apple.mpegurl')
        if path.startswith('/hls/') and path.endswith('.ts'):
            return self.send(200, (b'\x47\x1f\xff\x10' + b'\xff' * 184) * 8, 'video/mp2t')
        if path.startswith('/img/'):
            return self.send(200, PNG, 'image/png')
        self.send(404, {'message': 'Not Found'})

    def session(self):
        cookie = self.headers.get('Cookie') or ''
        sid = cookie[len('PLAYBOX='):] if cookie.startswith('PLAYBOX=') and cookie[8:] in sessions else secrets.token_hex(8)
        sessions.add(sid)
        return 'PLAYBOX=%s; Path=/' % sid

    def add_channel(self, raw):
        msg = BytesParser(policy=HTTP).parsebytes(
            b'Content-Type: ' + self.headers['Content-Type'].encode() + b'\r\n\r\n' + raw)
        fields, image = {}, None
        for part in msg.iter_parts():
            name = part.get_param('name', header='content-disposition')
            if part.get_filename():
                image = (part.get_filename(), part.get_payload(decode=True))
            else:
                fields[name] = part.get_payload(decode=True).decode()
        needed = ('channelId', 'channelName', 'channelLink', 'channelCategory')
        if image is None or any(not fields.get(k) for k in needed):
            return {'success': False, 'message': 'channelId, channelName, channelLink, channelCategory and channelImage are required'}
        stored = fields['channelId'] + '-' + os.path.basename(image[0])
        images[stored] = image[1]
        with LOCK:
            channels.append({'channel_id': fields['channelId'], 'channel_name': fields['channelName'],
                             'channel_link': fields['channelLink'], 'channel_category': fields['channelCategory'],
                             'channel_image_url': '%s/panel/uploads/%s' % (BASE, stored)})
        return {'success': True, 'message': 'Channel added', 'channel_id': fields['channelId']}

    def log_message(self, fmt, *args):
        sys.stderr.write('stub: %s\n' % (fmt % args))


if __name__ == '__main__':
    print('stand-in server on %s' % BASE, flush=True)
    ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
