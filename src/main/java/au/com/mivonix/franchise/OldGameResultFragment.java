/*
 * Shows the end-of-game coupon. The stored score, capped at 75, picks a number from a table that
 * is turned into a CODE_128 barcode. The coupon first shows the score, and a tap flips it to the
 * barcode. onCreate fills the table before onCreateView reads it, and onCreateView sets up the
 * views before onResume starts ticking. onResume counts down what is left of COUPON_PERIOD from
 * "coupon_start_time" and returns to the game title when it runs out. onPause and onDestroyView
 * cancel the timer.
 */
package au.com.mivonix.franchise;

import android.content.Context;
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

public class OldGameResultFragment extends Fragment
{
	/**
	 * Two minutes in ms (120000): if the last check-in falls within this window, Play again goes
	 * straight into the game instead of the title screen.
	 */
	public static final long	LOGIN_PERIOD		= 2 * 60 * 1000;

	private SharedPreferences	mAppPrefs;

	private ImageView			mBarcodeView;
	private Bitmap				mBarcode;
	private String				mBarcodeValue;
	private TextView			mBarcodeValueTV;

	/**
	 * How long a coupon stays valid, also 120000 ms, counted from "coupon_start_time".
	 */
	public static final long	COUPON_PERIOD		= 2 * 60 * 1000;

	private static final String	TAG					= "GameResultFragment";

	private CountDownTimer		mCountDownTimer;

	private TextView			mCoundownClock;
	private ImageView			mCouponBackground;
	private TextView			mGrams;
	private int					mScore;

	/**
	 * Maps a capped score to the number encoded in its barcode; the keys are 5, 10 and so on up to
	 * 75.
	 */
	private SparseIntArray		mBarcodeValues		= new SparseIntArray();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_game_result, container, false);
		mAppPrefs = getActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

		// A missing score reads as 0, which gives the zero-score text. A stored 90 is capped to
		// 75.
		mScore = mAppPrefs.getInt("game_score", 0);
		/* Avoids score > 75 */
		if (mScore >= 75)
			mScore = 75;

		mCouponBackground = (ImageView) view.findViewById(R.id.coupon_background);
		mGrams = (TextView) view.findViewById(R.id.tv_grams);

		mBarcodeView = (ImageView) view.findViewById(R.id.barcode);
		mBarcodeValueTV = (TextView) view.findViewById(R.id.barcode_value);

		ImageView btnPlayAgain = (ImageView) view.findViewById(R.id.btn_play_again);

		/********** Play again **********/
		btnPlayAgain.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// With no check-in the default is -1, so the difference is huge and the title is
				// shown. A check-in 90 s ago gives 90000 < 120000, so the game restarts.
				long last_checkin = mAppPrefs.getLong("last_checkin_time", -1);
				if (System.currentTimeMillis() - last_checkin < LOGIN_PERIOD)
				{
					((GameActivity) getActivity()).showGame();
				}
				else
				{
					((GameActivity) getActivity()).showGameTitle();
				}
			}
		});

		// Must run after mScore is set and before the coupon tap can read mBarcode and
		// mBarcodeValue.
		generateBarcode();

		/********** Check user score and load coupon to display **********/
		showCoupon();

		// Looked up here so the view is set before onResume starts the countdown that writes to
		// it.
		mCoundownClock = (TextView) view.findViewById(R.id.tv_countdown);

		return view;
	}

	/**
	 * Sets both the barcode text and its bitmap. A score with no table key, such as 12, makes
	 * SparseIntArray.get return 0, so "0" is encoded.
	 */
	private void generateBarcode()
	{
		/********** Generate barcode based on user score **********/
		if (mScore <= 0)
		{
			/********** No score **********/
			mBarcode = null;
			mBarcodeValue = getString(R.string.zero_score);
		}
		else
		{
			try
			{
				mBarcodeValue = String.valueOf(mBarcodeValues.get(mScore));
				// Encodes a 400x180 pixel bitmap. If WriterException is thrown, mBarcodeValue is
				// already set and mBarcode keeps its old value, so the tap shows the number
				// without a new image.
				mBarcode = BarcodeUtils.encodeAsBitmap1D(String.valueOf(mBarcodeValue),
														 BarcodeFormat.CODE_128,
														 400,
														 180);

			}
			catch (WriterException e)
			{
				e.printStackTrace();
			}
		}
	}

	/* Load coupon */
	private void showCoupon()
	{
		// The coupon starts on the score side; the tap below hides it and shows the barcode.
		mGrams.setText(String.valueOf(mScore));

		mCouponBackground.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				/* Switch to front and hide user grams */
				mCouponBackground.setImageResource(R.drawable.white_coupon);
				mGrams.setVisibility(View.GONE);

				/* Display user barcode */
				mBarcodeValueTV.setText(mBarcodeValue);
				// mBarcode is null on the zero-score path, and then only the text is shown.
				if (mBarcode != null)
					mBarcodeView.setImageBitmap(mBarcode);
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Defaults to 0 when never stored, so the elapsed time equals the current epoch time, far
		// past the period, and the title is shown at once.
		long coupon_start_time = mAppPrefs.getLong("coupon_start_time", 0);
		Util.debugLog(TAG, "Coupon start time: " + coupon_start_time);

		long coupon_time_elapsed = System.currentTimeMillis() - coupon_start_time;
		Util.debugLog(TAG, "Coupon Time Elapsed: " + coupon_time_elapsed);

		/********** Start countdown only when coupon expiration time has not exceeded **********/
		if (coupon_time_elapsed < COUPON_PERIOD)
		{
			// Runs only for the time remaining: a coupon started 30 s ago counts down 90000 ms,
			// ticking each second.
			mCountDownTimer = new CountDownTimer(COUPON_PERIOD - coupon_time_elapsed,
												 1000)
			{
				@Override
				public void onTick(long millisUntilFinished)
				{
					// For example, 90000 ms left becomes 1 minute 30 seconds in the clock format.
					int minutes = (int) (millisUntilFinished / 1000) / 60;
					int seconds = (int) (millisUntilFinished / 1000) % 60;
					mCoundownClock.setText(String.format(getString(R.string.countdown_clock),
														 minutes,
														 seconds));

					Util.debugLog(	TAG,
								 	"Time Remaining: "
											+ String.format(getString(R.string.countdown_clock),
															minutes,
															seconds));
				}

				@Override
				public void onFinish()
				{
					((GameActivity) getActivity()).showGameTitle();
				}
			};
			mCountDownTimer.start();
		}
		else
		{
			((GameActivity) getActivity()).showGameTitle();
		}
	}

	@Override
	public void onPause()
	{
		// Cancelling here stops any further ticks while the fragment is paused.
		super.onPause();
		// onResume starts a new countdown for the time that remains.
		if (mCountDownTimer != null)
			mCountDownTimer.cancel();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Cancelled here too, so no tick writes to the clock of a view that has been torn down.
		if (mCountDownTimer != null)
			mCountDownTimer.cancel();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}
}
