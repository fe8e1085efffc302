package au.com.mivonix.franchise;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A ViewPager that reports a swipe past its first or last page to an OnSwipeOutListener.
 */
public class EnhancedViewPager extends ViewPager {

    public interface OnSwipeOutListener {
        void onSwipeOutAtStart();
        void onSwipeOutAtEnd();
    }

    private OnSwipeOutListener mOnSwipeOutListener;
    private float mStartX;

    public EnhancedViewPager(Context context) {
        super(context);
    }

    public EnhancedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        mOnSwipeOutListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        checkSwipeOut(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        checkSwipeOut(ev);
        return super.onTouchEvent(ev);
    }

    /**
     * Runs before the pager handles the event, so on ACTION_UP the current item is still the page
     * the swipe started on.
     */
    private void checkSwipeOut(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mStartX = ev.getX();
        }
        else if (ev.getAction() == MotionEvent.ACTION_UP && mOnSwipeOutListener != null) {
            float dx = ev.getX() - mStartX;
            int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (getCurrentItem() == 0 && dx > touchSlop) {
                mOnSwipeOutListener.onSwipeOutAtStart();
            }
            else if (getCurrentItem() == getAdapter().getCount() - 1 && dx < -touchSlop) {
                mOnSwipeOutListener.onSwipeOutAtEnd();
            }
        }
    }
}
