/*
 * Checks the launcher path: the app runs with its own application class and Firebase is
 * initialised, and after the splash delay SplashActivity starts MainActivity and finishes itself.
 */
package com.pridano.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.pridano.utils.ApplicationClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherOpensMainActivityAfterTheSplash() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationClass);
        // A non-empty FirebaseApp list shows Firebase was set up before any activity was built.
        assertFalse(FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        // Moves the main looper's clock forward 5.3 seconds so that work posted with a delay
        // during setup runs, and the asserts below rely on the splash having ended within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5300));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
