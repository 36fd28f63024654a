/*
 * Launches MainActivity under Robolectric and checks three things in order. The WebView loads a
 * loopback URL whose server answers with the Goodnight page. The manifest exposes the activity as
 * a leanback launcher entry with its label and banner. Destroying the activity closes the port.
 */
package site.dalsalia.goodnight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchServesThePageUntilDestroyed() throws IOException {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        String url = Shadows.shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
        // The port is read back from the loaded URL, and the equality below then pins the scheme,
        // host and trailing slash.
        int port = new URL(url).getPort();
        assertEquals("http://127.0.0.1:" + port + "/", url);
        String[] response = AssetServerTest.send(port, "GET / HTTP/1.1");
        assertTrue(response[0], response[0].startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(response[1], response[1].contains("<title>Goodnight</title>"));

        PackageManager pm = activity.getPackageManager();
        // Setting the package limits resolution to this app's own manifest entries.
        ResolveInfo info = pm.resolveActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(activity.getPackageName()), 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        assertEquals("Goodnight", info.loadLabel(pm).toString());
        assertEquals(R.drawable.tv_banner, info.activityInfo.applicationInfo.banner);

        controller.destroy();
        // After destroy, connecting must throw ConnectException. A successful connect reaches
        // fail(), and any other IOException propagates and fails the test.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            fail("port " + port + " still accepts after onDestroy");
        } catch (ConnectException expected) {
        }
    }
}
