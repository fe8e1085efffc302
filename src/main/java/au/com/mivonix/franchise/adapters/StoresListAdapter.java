/*
 * Lists a fixed array of stores with each store's name, address, suburb line, distance and logo.
 * All four inputs are set once in the constructor. Distances are measured from the location passed
 * then, and logos are requested from the given image loader. Each getView call reuses a row's
 * ViewHolder when it can and rewrites the row's text from the store at that position.
 */
package au.com.mivonix.franchise.adapters;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.mivonix.franchise.R;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.fedorvlasov.lazylist.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;

public class StoresListAdapter extends BaseAdapter {

	private final AppStore[] stores;
	private final ImageLoader imageLoader;
	private final Location myLocation;
	private final Context context;

	public StoresListAdapter(
			Context ctx, AppStore[] stores, ImageLoader imageLoader, Location myLocation) {
		this.context = ctx;
		this.stores = stores;
		this.imageLoader = imageLoader;
		this.myLocation = myLocation;
	}

	@Override
	public int getCount() {
		return stores.length;
	}

	/**
	 * Returns Object as BaseAdapter declares, so getView casts the result back to AppStore.
	 */
	@Override
	public Object getItem(int i) {
		return stores[i];
	}

	@Override
	public long getItemId(int i) {
		// Row ids come from the store ids, not from positions.
		return stores[i].getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		AppStore entry = (AppStore) getItem(position);

		// Reuse view converter
		if (convertView == null) {
			convertView = LayoutInflater.from(
					context).inflate(R.layout.list_item_stores, null);

			// Creates different views
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.ic_store);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
			holder.txtAddress = (TextView) convertView.findViewById(R.id.address);
			// The address view is made visible once, when the row is created, and recycled rows
			// keep that visibility.
			holder.txtAddress.setVisibility(View.VISIBLE);
			holder.txtCity = (TextView) convertView.findViewById(R.id.city);
			holder.txtDistance = (TextView) convertView.findViewById(R.id.distance);
			holder.sectionHeader = (TextView) convertView.findViewById(R.id.separator);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String name = entry.getName();
		holder.txtTitle.setText(name);
		holder.txtTitle.setSelected(true);
		holder.txtAddress.setText(entry.getAddress());
		holder.txtCity.setText(entry.getSuburb() + " " + entry.getState() + " " + entry.getPostcode());
		// Metres from distanceTo divided by 1000 give kilometres, shown to one decimal, so 4170 m
		// prints as 4.2km.
		float distance = myLocation.distanceTo(entry.getLocation())/1000;
		holder.txtDistance.setText(String.format("%.1f", distance) + "km");

		String url = null;

		try {
			// The listing logo address is checked by parsing it as a URL. On a parse failure url
			// stays null and no image is requested.
			url = new URL(entry.getLogoListingUrl()).toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (url != null) {
			Log.i("URLEncode", url);
			imageLoader.DisplayImage(url, context, holder.imageView);
		}

		return convertView;
	}

	private static class ViewHolder {
		ImageView imageView;
		TextView txtTitle;
		TextView sectionHeader;
		TextView txtAddress;
		TextView txtCity;
		TextView txtDistance;
	}
}
