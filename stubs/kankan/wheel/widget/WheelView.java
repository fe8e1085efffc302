// Stand-in for android-wheel's kankan.wheel.widget.WheelView: a small working replacement. It shows up to
// the visible number of its adapter's items round the current one (the current one in full, the others
// faded); a tap on its upper or lower half moves one item, a fling moves one item per 1000 px/s.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import kankan.wheel.widget.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends LinearLayout {

	private WheelViewAdapter viewAdapter;
	private int currentItem;
	private int visibleItems = 5;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final GestureDetector gestureDetector;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				scroll(e.getY() < getHeight() / 2 ? -1 : 1);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				int items = Math.max(1, Math.round(Math.abs(velocityY) / 1000));
				// A fling down turns the wheel back to earlier items.
				scroll(velocityY > 0 ? -items : items);
				return true;
			}
		});
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		showItems();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		showItems();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** An index outside the adapter's items is ignored. */
	public void setCurrentItem(int index) {
		if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount() || index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		showItems();
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, currentItem);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/** Moves by the given number of items, stopping at the first or last. */
	private void scroll(int items) {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		int target = Math.max(0, Math.min(viewAdapter.getItemsCount() - 1, currentItem + items));
		if (target == currentItem) {
			return;
		}
		for (OnWheelScrollListener listener : scrollingListeners) {
			listener.onScrollingStarted(this);
		}
		setCurrentItem(target);
		for (OnWheelScrollListener listener : scrollingListeners) {
			listener.onScrollingFinished(this);
		}
	}

	private void showItems() {
		removeAllViews();
		if (viewAdapter == null) {
			return;
		}
		int first = Math.max(0, currentItem - visibleItems / 2);
		int last = Math.min(viewAdapter.getItemsCount(), first + visibleItems) - 1;
		for (int index = first; index <= last; index++) {
			View item = viewAdapter.getItem(index, null, this);
			item.setAlpha(index == currentItem ? 1f : 0.4f);
			addView(item);
		}
	}
}
