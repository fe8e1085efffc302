package au.com.mivonix.franchise;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base of the map popups: holds the popup window, its content view and the window manager. A touch
 * outside the window dismisses it.
 */
public class PopupWindows {
	protected PopupWindow mWindow;
	protected View mRootView;
	protected WindowManager mWindowManager;

	public PopupWindows(Context context) {
		mWindow = new PopupWindow(context);
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Gets the window ready to show; a content view must have been set. The window takes the
	 * measured size of the content, so callers can centre it with getWidth/getHeight.
	 */
	protected void preShow() {
		if (mRootView == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mRootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		mWindow.setWidth(mRootView.getMeasuredWidth());
		mWindow.setHeight(mRootView.getMeasuredHeight());
		mWindow.setContentView(mRootView);
	}

	public void setContentView(View root) {
		mRootView = root;
	}
}
