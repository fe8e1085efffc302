// Stand-in for android-wheel's kankan.wheel.widget.OnWheelScrollListener: told when a user starts and
// finishes moving the wheel.
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
