package au.com.mivonix.franchise;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.com.mivonix.franchise.webservices.WebServices;

/**
 * Plays the web game in game_webview. The page ends by opening the score_url_start address
 * followed by the score; that score is stored with the coupon's start time and RESULT is shown.
 */
public class GamePlayFragment extends Fragment {

    private static final String TAG = "GamePlayFragment";
    private static final String GAME_URL = "https://www.promo.example/public/app/promotion/origin/106/game.html";

    public GamePlayFragment(){
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_game_play, container, false);
        WebView webView = (WebView) view.findViewById(R.id.game_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String scoreUrlStart = getString(R.string.score_url_start);
                if (url.startsWith(scoreUrlStart)) {
                    storeScore(Integer.parseInt(url.substring(scoreUrlStart.length())));
                    return true;
                }
                return false;
            }
        });
        // The fragment instance is reused, so every view starts a new game.
        webView.loadUrl(WebServices.resolveAddress(GAME_URL));
        return view;
    }

    /**
     * Barcodes exist for multiples of 5 up to 75, so the score is rounded down to a multiple of 5
     * and capped at 75 before it is stored.
     */
    private void storeScore(int score) {
        int couponScore = Math.min(score - score % 5, 75);
        Util.debugLog(TAG, "Score: " + score + ", coupon score: " + couponScore);
        SharedPreferences appPrefs = getActivity().getSharedPreferences("app_prefs", GameActivity.MODE_PRIVATE);
        appPrefs.edit().putInt("game_score", couponScore).putLong("coupon_start_time", System.currentTimeMillis()).commit();
        if (getActivity() instanceof GameActivity) {
            ((GameActivity) getActivity()).showFragment(GameActivity.RESULT);
        }
        else {
            ((OldGameActivity) getActivity()).showGameResult();
        }
    }
}
