package au.com.mivonix.franchise;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.WebServices;

/**
 * Shows the member's card page (CC_URL + "memberGUID"). When the page reaches OrderCCDone.aspx the
 * card is saved: the caller gets RESULT_OK with this screen's own intent, so its extras go back with
 * it. Back cancels.
 */
public class UpdateCreditCard extends NoQMenu {
	private static final String DONE_PATH = "/App/OrderCCDone.aspx";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_layout);

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.viewDescription)).setText("Credit Card");

		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				if (Uri.parse(url).getPath().endsWith(DONE_PATH)) {
					setResult(RESULT_OK, getIntent());
					finish();
				}
			}
		});
		webView.loadUrl(WebServices.resolveAddress(BuildConfig.CC_URL + getIntent().getStringExtra("memberGUID")));
	}
}
