package au.com.mivonix.franchise.adapters;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import au.com.mivonix.franchise.R;
import au.com.mivonix.franchise.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Checkbox state is kept per list position, apart from the immutable items, so toggling never
 * alters a CustomisationItem.
 */
public class CustomisationListAdapter extends ArrayAdapter<CustomisationItem> {

	private int mResourceId;
	private List<CustomisationItem> mItemList;
	private SparseBooleanArray mCheckState = new SparseBooleanArray();
	private ViewHolder mViewHolder;
	private static final String TAG = "CustomiseListAdapter";
	
	public CustomisationListAdapter(Context context, int resource, ArrayList<CustomisationItem> itemList) {
		super(context, resource, itemList);
		mResourceId = resource;
		mItemList = itemList;
		// initialise the checked state based on the values in the itemList
		Log.i(TAG, "itemList ArrayList contains " + itemList.size() + " Elements");
		// Keys 0..n-1 are created here, one per item; an empty list leaves the map empty.
		for (int i = 0; i < itemList.size(); i++) {
			// get the boolean value from the itemList
			mCheckState.put(i, mItemList.get(i).checkState);
		}
	}

	/**
	 * Set the state of the item at the position in the data
	 * 
	 * @param position The position in the list
	 * @param checkState true if it is checked otherwise false
	 */
	public void setItemCheckState(int position, boolean checkState) {
		// Keyed by position, so a position past the list end adds a new entry rather than failing.
		mCheckState.put(position, checkState);
	}

	/**
	 * Set the state of all checkbox to unchecked
	 */
	public void setAllItemsUnchecked() {
		// Walks keys 0..size-1 and relies on them being contiguous, as the constructor creates
		// them.
		for (int i = 0; i < mCheckState.size(); i++) {
			mCheckState.put(i, false);
		}
	}
	
	/**
	 * Returns the state of the item at position in the data
	 * 
	 * @param position The position in the list
	 * @return true if checked otherwise false
	 */
	public boolean getItemCheckState(int position) {
		// Any position never stored reads as false.
		return mCheckState.get(position);
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		
		// check for empty list view to create
		if (convertView == null) {
			// create a new view from the template / xml file specified by mResourceId			
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(mResourceId, null);
			
			// create the view holder and keep it on the row
			mViewHolder = new ViewHolder();
			mViewHolder.optionName = (TextView) rowView.findViewById(R.id.option_name);
			mViewHolder.optionPrice = (TextView) rowView.findViewById(R.id.option_price);
			mViewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.option_checkBox);
			// The tag carries the holder, so a recycled row skips findViewById.
			rowView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
				
		// get the item associated with position
		CustomisationItem item = mItemList.get(position);
		
		// set up the list item gui component value, only for non null data set
		if (item != null) {
			mViewHolder.optionName.setText(item.optionName);
			mViewHolder.optionPrice.setText(Util.formatCurrency(item.optionPrice));
			// Set on every bind because recycled rows otherwise keep the previous position's tick.
			mViewHolder.checkBox.setChecked(mCheckState.get(position));
		}				
			
		return rowView;
	}
	
	private static class ViewHolder {
		TextView optionName;
		TextView optionPrice;
		CheckBox checkBox;
	}	
}
