package com.pridano;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.navigation.NavigationView;
import com.pridano.utils.AppConfig;
import com.pridano.view.MainActivity;
import com.pridano.view.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The README's start: launches the app from its launcher under Robolectric against the stand-in
 * server (stubs/server.py) and prints what the home screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5300));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TextView update = home.findViewById(R.id.txtUpdateLabel);
        for (int i = 0; i < 200 && (AppConfig.getPackages().isEmpty() || "Updates".contentEquals(update.getText())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        System.out.println("\n" + home.getString(R.string.app_name) + " home screen, fed by " + AppConfig.BASE_URL);
        StringBuilder cards = new StringBuilder("Cards:");
        for (int id : new int[]{R.id.liveTVCardViewId, R.id.amaderFTPCardViewId, R.id.requestChannelCardViewId,
                R.id.settingsTVCardViewId}) {
            cards.append(" [").append(((TextView) ((CardView) home.findViewById(id)).getChildAt(0)).getText()).append(']');
        }
        System.out.println(cards);
        System.out.println("Update button: " + update.getText());
        Menu menu = ((NavigationView) home.findViewById(R.id.navigationView)).getMenu();
        StringBuilder drawer = new StringBuilder("Drawer:");
        for (int i = 0; i < menu.size(); i++) drawer.append(" [").append(menu.getItem(i).getTitle()).append(']');
        System.out.println(drawer);
        System.out.println("Packages: " + AppConfig.getPackages().size() + ", support numbers: "
                + AppConfig.getCareNumbers().size() + ", pay bill page: " + AppConfig.get(AppConfig.PAY_BILL_URL) + "\n");
    }
}
