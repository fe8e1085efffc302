package au.com.mivonix.franchise;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

/**
 * A spinner whose tap opens a multi-choice dialog over its own items. Closing the dialog reports the
 * checked states to the listener and shows the checked items (allText when all are checked).
 */
public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener,
		DialogInterface.OnCancelListener {

	private List<String> items;
	private boolean[] selected;
	private String allText;
	private MultiSpinnerListener listener;

	public MultiSpinner(Context context) {
		super(context);
	}

	public MultiSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItems(List<String> items, boolean[] selected, String allText, MultiSpinnerListener listener) {
		this.items = items;
		this.selected = selected;
		this.allText = allText;
		this.listener = listener;
	}

	@Override
	public boolean performClick() {
		new AlertDialog.Builder(getContext())
				.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(this)
				.show();
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		selected[which] = isChecked;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		String checkedItems = "";
		boolean allChecked = true;
		for (int i = 0; i < items.size(); i++) {
			if (selected[i]) {
				checkedItems += (checkedItems.length() > 0 ? ", " : "") + items.get(i);
			} else {
				allChecked = false;
			}
		}
		listener.onItemsSelected(selected);
		setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,
				new String[] { allChecked ? allText : checkedItems }));
		// The item-selected listener otherwise runs only at the next layout pass; calling it now
		// refreshes what depends on the choice (price, notes) at once.
		if (getOnItemSelectedListener() != null) {
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(), 0, 0);
		}
	}

	public interface MultiSpinnerListener {
		void onItemsSelected(boolean[] selected);
	}
}
