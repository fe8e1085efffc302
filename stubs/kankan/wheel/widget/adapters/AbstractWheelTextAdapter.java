// Stand-in for android-wheel's kankan.wheel.widget.adapters.AbstractWheelTextAdapter: an adapter whose
// items are texts, shown in a plain TextView or in a text view of an item layout.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	/** The item is a TextView made by the adapter. */
	public static final int TEXT_VIEW_ITEM_RESOURCE = -1;
	/** No resource: the item view itself is the TextView. */
	public static final int NO_RESOURCE = 0;

	private final Context context;
	private final LayoutInflater inflater;
	private final int itemResourceId;
	private int itemTextResourceId;
	private int textSize = 24;

	protected AbstractWheelTextAdapter(Context context) {
		this(context, TEXT_VIEW_ITEM_RESOURCE, NO_RESOURCE);
	}

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	protected abstract CharSequence getItemText(int index);

	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		if (convertView == null) {
			convertView = itemResourceId == TEXT_VIEW_ITEM_RESOURCE
					? new TextView(context) : inflater.inflate(itemResourceId, parent, false);
		}
		TextView textView = (TextView) (itemTextResourceId == NO_RESOURCE
				? convertView : convertView.findViewById(itemTextResourceId));
		textView.setText(getItemText(index));
		if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE) {
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(textSize);
			textView.setLines(1);
		}
		return convertView;
	}
}
