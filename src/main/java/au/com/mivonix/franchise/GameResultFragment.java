/*
 * Shows the coupon for the last game. onCreateView reads game_score from app_prefs, caps it at 75,
 * looks up that score's coupon number in mBarcodeValues and renders it as a CODE_128 bitmap. The
 * coupon first shows the score, and tapping it swaps in the barcode and its number. onResume runs
 * a 30-minute countdown measured from coupon_start_time; onPause and onDestroyView cancel it, so
 * each resume builds a new timer for the time left. When time runs out, or from the play-again
 * button, control goes back to GameActivity through showFragment.
 */
package au.com.mivonix.franchise;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

public class GameResultFragment extends Fragment {

    private static final String TAG = "GameResultFragment";

    private int mScore;
    private ImageView mCouponBackground;
    private TextView mGrams;
    private ImageView mBarcodeView;
    private TextView mBarcodeValueTV;
    private String mBarcodeValue;
    private Bitmap mBarcode;
    private SharedPreferences mAppPrefs;
    private CountDownTimer mCountDownTimer;
    private TextView mCoundownClock;
    
    /**
     * Maps a score to its coupon number. It is filled in onCreate with keys from 5 to 75 in steps
     * of 5.
     */
    private SparseIntArray mBarcodeValues = new SparseIntArray();

    public GameResultFragment(){
        // Empty constructor required for fragment subclasses
    };
	
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Barcode stuff
        mBarcodeValues.put(5, 306433020);
        mBarcodeValues.put(10, 155537604);
        mBarcodeValues.put(15, 496720879);
        mBarcodeValues.put(20, 200815208);
        mBarcodeValues.put(25, 540701822);
        mBarcodeValues.put(30, 516613417);
        mBarcodeValues.put(35, 157807764);
        mBarcodeValues.put(40, 564010072);
        mBarcodeValues.put(45, 199868652);
        mBarcodeValues.put(50, 483499043);
        mBarcodeValues.put(55, 587267737);
        mBarcodeValues.put(60, 531862058);
        mBarcodeValues.put(65, 506756616);
        mBarcodeValues.put(70, 546509520);
        mBarcodeValues.put(75, 424667148);


    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.fragment_game_result, container, false);
        
        // MODE_PRIVATE is the Context constant, and this opens the same app_prefs file that
        // GameActivity uses.
        mAppPrefs = getActivity().getSharedPreferences("app_prefs", GameActivity.MODE_PRIVATE);        
        mScore = mAppPrefs.getInt("game_score", 0);

        // Any higher score gets the top coupon; for example, 90 becomes 75.
        if (mScore >= 75)
        	mScore = 75;
        

        mCouponBackground = (ImageView) view.findViewById(R.id.coupon_background);
        mGrams = (TextView) view.findViewById(R.id.tv_grams);
        mBarcodeView = (ImageView) view.findViewById(R.id.barcode);
        mBarcodeValueTV = (TextView) view.findViewById(R.id.barcode_value);
        
        ImageView playAgainButton = (ImageView) view.findViewById(R.id.btn_play_again);
        playAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// With an expired login the user returns to TITLE to go through the flow again;
            	// otherwise the user goes straight to PLAY.
            	if (YLUtils.loginExpiredCheck(getActivity())){
                    ((GameActivity)getActivity()).showFragment(GameActivity.TITLE);
                }
                else{
                    ((GameActivity)getActivity()).showFragment(GameActivity.PLAY);
                }
            }
        });

        // Called first because showCoupon's click handler reads mBarcodeValue and mBarcode.
        generateBarcode();
        showCoupon();
        
        // Looked up here so that the timer started in onResume can write to it.
        mCoundownClock = (TextView) view.findViewById(R.id.tv_countdown);
		
        return view;
    }
    
    /**
     * A score of zero or below gives the zero_score text and no bitmap. Otherwise the score's
     * coupon number is encoded as a 400 by 180 CODE_128 bitmap. If encoding throws
     * WriterException, the number text stays set and mBarcode keeps whatever it held before.
     */
    private void generateBarcode(){
        if (mScore <= 0){
            // Zero score: no barcode
            mBarcode = null;


            mBarcodeValue = getString(R.string.zero_score);
        }        
        else{
            try{
                mBarcodeValue = String.valueOf(mBarcodeValues.get(mScore));
        		// Encode as Barcode
                mBarcode = BarcodeUtils.encodeAsBitmap1D(String.valueOf(mBarcodeValue),
                        BarcodeFormat.CODE_128, 400, 180);
            } catch (WriterException e) {
				e.printStackTrace();
			}
        }
    }
    
    /**
     * The score shows first. One tap switches to the white coupon, hides the score, shows the
     * number and, when a bitmap exists, the barcode.
     */
    private void showCoupon(){
        mGrams.setText(String.valueOf(mScore));
        
        mCouponBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mCouponBackground.setImageResource(R.drawable.white_coupon);
            	mGrams.setVisibility(View.GONE);
        		mBarcodeValueTV.setText(mBarcodeValue);
            	if (mBarcode != null)
                	mBarcodeView.setImageBitmap(mBarcode);
            }
        });
    }

    @Override
    public void onResume(){
    	super.onResume();
    	
    	// A missing coupon_start_time reads as 0, which makes the elapsed time the whole clock
    	// value.
    	long startTime = mAppPrefs.getLong("coupon_start_time", 0);
    	Util.debugLog(TAG, "Coupon start time: " + startTime);
    	long timeElapsed = System.currentTimeMillis() - startTime;
    	Util.debugLog(TAG, "Coupon Time Elapsed: " + (timeElapsed));
    	
    	// An expired coupon leaves for TITLE at once. Otherwise the timer runs for what remains of
    	// 1,800,000 ms (30 minutes), ticking every second; for example, 10 minutes elapsed leaves
    	// 1,200,000 ms.
    	if (!YLUtils.couponExpiredCheck(getActivity())){
	    	mCountDownTimer = new CountDownTimer(1800000L - timeElapsed, 1000) {
	    	     public void onTick(long millisUntilFinished) {
	    	    	 // For example, 125,500 ms left gives 2 minutes and 5 seconds.
	    	    	 int minutes = (int) (millisUntilFinished / 60000L);
	    	    	 int seconds = (int) ((millisUntilFinished % 60000L) / 1000L);
	    	    	 mCoundownClock.setText(String.format(getString(R.string.countdown_clock), minutes, seconds));
	    	     }

	    	     public void onFinish() {
                     ((GameActivity)getActivity()).showFragment(GameActivity.TITLE);
	    	     }
	    	};
	    	mCountDownTimer.start(); 
    	}
    	else {
            ((GameActivity)getActivity()).showFragment(GameActivity.TITLE);
    	}
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    	
    	// onResume starts a new countdown for the time that remains.
    	if (mCountDownTimer != null)
    		mCountDownTimer.cancel();
    }
    
    @Override
    public void onDestroyView(){
    	super.onDestroyView();
    	
    	// Cancelled here as well, since the view the timer writes to is being destroyed.
    	if (mCountDownTimer != null)
    		mCountDownTimer.cancel();
    }
    
    @Override
    public void onDetach(){
    	super.onDetach();    	
    }
}
