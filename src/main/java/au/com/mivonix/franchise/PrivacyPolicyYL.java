/*
 * Loads a fixed privacy page into a WebView and hides the progress bar once loading finishes. The
 * address first goes through WebServices.resolveAddress, so a set noq.server system property
 * replaces its scheme and host.
 */
package au.com.mivonix.franchise;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import au.com.mivonix.franchise.webservices.WebServices;

/**
 * Shows the privacy policy page, with a progress bar until the page has loaded.
 */
public class PrivacyPolicyYL extends NoQMenu {

    private static final String PRIVACY_URL = "https://www.promo.example/public/app/promotion/origin/106/privacy.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy_yl);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        WebView webView = (WebView) findViewById(R.id.webview);
        // onPageFinished can fire again for later pages the view loads; setting GONE again changes
        // nothing.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(WebServices.resolveAddress(PRIVACY_URL));
    }
}
