/*
 * Runs once per app process before any activity and sets up OneSignal push messaging and Firebase.
 */
package com.pridano.utils;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.onesignal.Continue;
import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;

public class ApplicationClass extends Application {
    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    @Override
    public void onCreate() {
        super.onCreate();
        OneSignal.getDebug().setLogLevel(LogLevel.WARN);
        OneSignal.initWithContext(this, ONESIGNAL_APP_ID);
        // Asks for notification permission, and Continue.none() ignores the result.
        OneSignal.getNotifications().requestPermission(false, Continue.none());
        // Initializes Firebase only when no app exists yet.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
    }
}
