/*
 * Shows an HTML about page bundled in the app's assets inside a WebView. Links tapped on that page
 * open in the same WebView.
 */
package org.melnolin.apps.android.iot.main;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.melnolin.apps.android.iot.R;

public class AboutActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_tab);

        WebView webView = (WebView) findViewById(R.id.about_page_view);
        webView.getSettings().setAllowContentAccess(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                // Returning true after loadUrl tells the WebView that this client has already
                // handled the navigation.
                view.loadUrl(urlNewString);
                return true;
            }
        });
        webView.loadUrl("file:///android_asset/about.html");
    }
}
