package au.com.mivonix.franchise;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * Popup window shown centred on a point of a map view; a click on it notifies
 * the listener and dismisses it.
 */
public class MapMarkerPopup extends PopupWindows {
	
	private OnPopupClickListener mPopupClickListener;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Context
	 */
	public MapMarkerPopup(Context context) {
		super(context);
	}
	
	public void show(View mapView, Point point) {
		// Called before the root view and window are used below.
		preShow();
		
		mRootView.setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				if (mPopupClickListener != null) {
					mPopupClickListener.onPopupClick();
				}
				// Dismisses on every click, with or without a listener.
				dismiss();
			}
		});
		
		int screenHeight = mWindowManager.getDefaultDisplay().getHeight();
		int xOffset = 0;
		// point is relative to the map view, so the popup is shifted down by the screen height
		// above the map, e.g. screen 800 and map 700 give 100. No horizontal shift is applied.
		int yOffset = screenHeight - mapView.getHeight();
		
		mWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Center);
		
		// Centres the window on the point, e.g. point.x 300 and width 200 give x 200.
		int xPosition = point.x - mWindow.getWidth()/2;
		int yPosition = point.y - mWindow.getHeight()/2;
		mWindow.showAtLocation(mapView, Gravity.NO_GRAVITY, xPosition + xOffset, yPosition + yOffset);
	}
	
	public void setOnPopupClickListener(OnPopupClickListener l) {
        mPopupClickListener = l;
    }

	/**
	 * Dismiss the popup window.
	 */
	public void dismiss() {
		mWindow.dismiss();
	}
	
	/** 
     * Listener for receiving events when the popup is clicked. 
     */  
    public interface OnPopupClickListener {  
          
        /** 
         * Called when the popup is clicked. 
         */  
        public void onPopupClick();
    }  
}
