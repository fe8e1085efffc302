package au.com.mivonix.franchise;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.WebServices;
import au.com.mivonix.franchise.webservices.objects.AppMember;
import au.com.mivonix.franchise.webservices.objects.AuthenticateUserResponse;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the member's card page (CC_URL + "memberGUID"). When the page reaches OrderCCDone.aspx the
 * card is saved: the member is fetched again (AuthenticateUser) and kept in NoQ, then the caller gets
 * RESULT_OK with this screen's own intent, so its extras go back with it. Back cancels.
 */
public class UpdateCreditCard extends NoQMenu {
	private static final String DONE_PATH = "/App/OrderCCDone.aspx";
	private NoQ noq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_layout);
		noq = (NoQ) getApplication();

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
					AppMember member = noq.getAuthenticateUserResponse().getMember();
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("email", "\"" + member.getEmail() + "\""));
					params.add(new BasicNameValuePair("userPin", "\"" + member.getPin() + "\""));
					new AsyncJsonGetTask(UpdateCreditCard.this).execute("AuthenticateUser", params,
							AuthenticateUserResponse.class);
				}
			}
		});
		webView.loadUrl(WebServices.resolveAddress(BuildConfig.CC_URL + getIntent().getStringExtra("memberGUID")));
	}

	/** The member fetched again, with the saved card: kept in NoQ with its PIN before the caller gets RESULT_OK. */
	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object anyobject) {
		AuthenticateUserResponse user = (AuthenticateUserResponse) anyobject;
		if (user.getMember() != null) {
			user.getMember().setPin(noq.getAuthenticateUserResponse().getMember().getPin());
			noq.setAuthenticateUserResponse(user);
		}
		setResult(RESULT_OK, getIntent());
		finish();
	}
}
