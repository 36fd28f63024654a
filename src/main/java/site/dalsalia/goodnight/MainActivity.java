/*
 * Starts an AssetServer over the app's assets in onCreate and stops it in onDestroy. In between, a
 * full-screen WebView shows the loopback URL built from the port the started server reports.
 */
package site.dalsalia.goodnight;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.IOException;

/** Launcher activity: serves the asset bundle on loopback and shows its page full screen. */
public final class MainActivity extends Activity {

    private AssetServer server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            server = new AssetServer(getAssets());
        } catch (IOException e) {
            // A server that cannot be built leaves nothing to show, so the checked failure aborts
            // onCreate unchecked.
            throw new IllegalStateException(e);
        }
        server.start();
        WebView web = new WebView(this);
        // The page's scripts are served beside it.
        web.getSettings().setJavaScriptEnabled(true);
        setContentView(web);
        web.loadUrl("http://127.0.0.1:" + server.port() + "/");
    }

    @Override
    protected void onDestroy() {
        server.stop();
        super.onDestroy();
    }
}
