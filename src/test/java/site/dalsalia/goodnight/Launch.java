/*
 * Runs MainActivity through its full lifecycle under Robolectric and prints the URL its WebView
 * loaded. It then holds the server open for the requested seconds so the server can be reached
 * before destroy stops it.
 */
package site.dalsalia.goodnight;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, its host, and keeps it running for -Dseconds (default 60):
 * {@code mvn -q test -Dtest=Launch -Dseconds=120}. Its name keeps it out of {@code mvn test}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws InterruptedException {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        System.out.println("Goodnight serves "
                + Shadows.shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        // Integer.getInteger reads the seconds system property and falls back to 60 when it is
        // absent or not a number.
        Thread.sleep(1000L * Integer.getInteger("seconds", 60));
        controller.destroy();
    }
}
