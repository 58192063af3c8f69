#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts the AARs' classes on the class path and links the
app's resources with theirs through aapt 1, giving target/resources.ap_ and the library R classes.

Argument: the android-all jar, whose android.R members that API 29's framework-res.apk lacks are
packed into a supplement, so that libraries built against newer platforms link.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
VALUE_TYPES = {'string', 'color', 'dimen', 'style', 'bool', 'integer', 'array', 'attr', 'id'}


def run(*cmd):
    """aapt's many warnings on the supplement are shown only when it fails."""
    done = subprocess.run(cmd, capture_output=True, text=True)
    if done.returncode:
        sys.exit(done.stdout + done.stderr)


def mend_res(res):
    """aapt 1 does not read some newer resource syntax; rewrite it in the unpacked copy."""
    files = glob.glob(res + '/*/*.xml')
    macros = {}
    for f in glob.glob(res + '/values*/*.xml'):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[name] = value
    for f in files:
        text = open(f, encoding='utf-8').read()
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
        new = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], new)
        new = re.sub(r'<id name=', '<item type="id" name=', new)
        new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                     r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
        if '/layout' in f:
            new = new.replace('"@id/', '"@+id/')

        def styleable(m):
            seen = set()

            def attr(a):
                name = re.search(r'name="([^"]+)"', a.group(0)).group(1)
                if name in seen:
                    return ''
                seen.add(name)
                return re.sub(r'\s*format="[^"]*"', '', a.group(0)) if name.startswith('android:') else a.group(0)
            return re.sub(r'<attr [^>]*?/>', attr, m.group(0))
        new = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, new, flags=re.S)
        if new != text:
            open(f, 'w', encoding='utf-8').write(new)


def unpack_aars():
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(T + '/aars/*.aar')):
        d = T + '/aar/' + os.path.basename(aar)[:-4]
        if not os.path.isdir(d):
            zipfile.ZipFile(aar).extractall(d)
            for jar in glob.glob(d + '/classes.jar') + glob.glob(d + '/libs/*.jar'):
                zipfile.ZipFile(jar).extractall(T + '/classes')
            if os.path.isdir(d + '/res'):
                mend_res(d + '/res')
        if glob.glob(d + '/res/*'):
            res_dirs.append(d + '/res')
            packages.append(re.search(r'package="([^"]+)"', open(d + '/AndroidManifest.xml').read()).group(1))
    return res_dirs, packages


def supplement(android_all):
    """Framework resources of android-all that API 29 lacks, with their real ids, as a package 'android'."""
    out = T + '/supplement'
    if os.path.exists(out + '.apk'):
        return out + '.apk'
    dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    # private attrs of API 29 (type ^attr-private) hold some names that later became public
    have = {k.replace('^attr-private', 'attr') + '/' + n for k, n in re.findall(r'spec resource 0x\w+ android:([\w^-]+)/(\w+):', dump)}
    defs = {'attr': '<attr name="%s"/>', 'color': '<color name="%s">#00000000</color>',
            'dimen': '<dimen name="%s">0dp</dimen>', 'integer': '<integer name="%s">0</integer>',
            'bool': '<bool name="%s">false</bool>', 'string': '<string name="%s"></string>',
            'drawable': '<item type="drawable" name="%s">#00000000</item>'}
    lines = []
    for kind, form in defs.items():
        dump = subprocess.run(['javap', '-classpath', android_all, '-constants', 'android.R$' + kind],
                              capture_output=True, text=True).stdout
        for name, value in re.findall(r'public static final int (\w+) = (-?\d+);', dump):
            if kind + '/' + name not in have:
                lines.append(form % name)
                lines.append('<public type="%s" name="%s" id="0x%08x"/>' % (kind, name, int(value) & 0xffffffff))
    os.makedirs(out + '/res/values', exist_ok=True)
    open(out + '/res/values/public.xml', 'w').write('<resources>\n' + '\n'.join(lines) + '\n</resources>\n')
    open(out + '/AndroidManifest.xml', 'w').write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    run('aapt', 'package', '-f', '-x', '-M', out + '/AndroidManifest.xml', '-S', out + '/res',
        '-I', FRAMEWORK, '-F', out + '.apk')
    return out + '.apk'


def app_res():
    """Copy of src/main/res with public.xml pinning each resource to the id that R.java gives it."""
    res = T + '/res'
    shutil.rmtree(res, ignore_errors=True)
    shutil.copytree('src/main/res', res)
    present = set()
    for f in glob.glob(res + '/*/*'):
        kind = os.path.basename(os.path.dirname(f)).split('-')[0]
        if kind != 'values':
            present.add((kind, os.path.basename(f).split('.')[0]))
        for k, n in re.findall(r'<(\w+) name="([^"]+)"', open(f, encoding='utf-8', errors='ignore').read()):
            if k in VALUE_TYPES or k == 'item':
                present.add((k if k != 'item' else 'id', n))
    lines = []
    kind = None
    for line in open('src/main/java/com/pridano/R.java', encoding='utf-8'):
        m = re.search(r'class (\w+)', line)
        if m and m.group(1) != 'R':
            kind = m.group(1)
        m = re.search(r'int (\w+) = (0x\w+);', line)
        if not m or kind == 'anim':
            continue
        name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
        if kind == 'id':
            lines.append('<item type="id" name="%s"/>' % name)
        elif (kind, name) not in present:
            continue
        lines.append('<public type="%s" name="%s" id="%s"/>' % (kind, name, m.group(2)))
    open(res + '/values/public.xml', 'w').write('<resources>\n' + '\n'.join(lines) + '\n</resources>\n')
    return res


def main():
    res_dirs, packages = unpack_aars()
    extra = supplement(sys.argv[1])
    gen = T + '/generated-sources/aapt'
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', 'src/main/AndroidManifest.xml', '-I', FRAMEWORK, '-I', extra, '-S', app_res()]
    for d in res_dirs:
        cmd += ['-S', d]
    if os.path.isdir('src/main/assets'):
        cmd += ['-A', 'src/main/assets']
    cmd += ['-J', gen, '--extra-packages', ':'.join(packages), '-F', T + '/resources.ap_',
            '--min-sdk-version', '21', '--target-sdk-version', '35']
    run(*cmd)
    os.remove(gen + '/com/pridano/R.java')


if __name__ == '__main__':
    main()
