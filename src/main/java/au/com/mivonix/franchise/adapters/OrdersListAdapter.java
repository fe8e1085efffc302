/*
 * Shows a list of orders, each row describing the store the order was placed with rather than the
 * order itself. setOrders supplies the orders. Each getView call finds the row's store through the
 * NoQ object and fills the title, address, suburb line and distance from NoQ's current location.
 * It then asks NoQ's image loader for the store logo. Until setOrders is called the list is empty
 * and getCount returns 0.
 */
package au.com.mivonix.franchise.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.mivonix.franchise.NoQ;
import au.com.mivonix.franchise.R;
import au.com.mivonix.franchise.webservices.objects.AppOrder;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.fedorvlasov.lazylist.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class OrdersListAdapter extends BaseAdapter {

	ArrayList<AppOrder> orders = new ArrayList<AppOrder>();
    Context ctx; 
    NoQ noq;
    
    public OrdersListAdapter(Context ctx, NoQ noq) {
    	this.ctx = ctx;
    	this.noq = noq;
    }
    
    /**
     * Keeps the caller's list by reference, so later changes to that list show in this adapter's
     * count and rows.
     */
    public void setOrders(ArrayList<AppOrder> orders) {
    	this.orders = orders;
    }
    
    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public AppOrder getItem(int i) {
        return orders.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are the orders' own ids, not their positions.
        return orders.get(i).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        
        AppOrder o = getItem(position);
        AppStore entry = noq.getStoreById(o.getStoreId());
        // Fetched on every call rather than stored, so each row uses whatever loader NoQ holds at
        // that time.
        ImageLoader imageLoader = noq.getImageLoader();
        
        //Reuse view converter
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.list_item_stores, null);

            // Creates different views
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.ic_store);
            
            holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
            // Fonts and paint flags are set only when a row view is first inflated, and recycled
            // rows keep them.
            holder.txtTitle.setTypeface(
                    Typeface.createFromAsset(ctx.getAssets(), "HelveticaNeueDeskUI.ttc"));
            // OR-ing the flag keeps the paint flags the view already has and adds subpixel text
            // positioning.
            holder.txtTitle.setPaintFlags(
                    holder.txtTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            
            holder.txtAddress = (TextView) convertView.findViewById(R.id.address);
            holder.txtAddress.setTypeface(
                    Typeface.createFromAsset(ctx.getAssets(), "HelveticaNeueDeskUI.ttc"));
            holder.txtAddress.setVisibility(View.VISIBLE);
            holder.txtAddress.setPaintFlags(
                    holder.txtAddress.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            
            holder.txtCity = (TextView) convertView.findViewById(R.id.city);
            holder.txtCity.setTypeface(
                    Typeface.createFromAsset(ctx.getAssets(), "HelveticaNeueDeskUI.ttc"));
            holder.txtCity.setPaintFlags(
                    holder.txtCity.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            
            holder.txtDistance = (TextView) convertView.findViewById(R.id.distance);
            holder.txtDistance.setTypeface(
                    Typeface.createFromAsset(ctx.getAssets(), "HelveticaNeueDeskUI.ttc"));
            holder.txtDistance.setPaintFlags(
                    holder.txtDistance.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            
            holder.sectionHeader = (TextView) convertView.findViewById(R.id.separator);

            convertView.setTag(holder);            
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }

        // fall back to a fixed store when the order's store is not known
        if (entry == null) {
        	entry = noq.getStoreById(534);
        }
        
		// Each shown field is rewritten on every call, since a recycled row still holds the
		// previous order's values.
		String name = entry.getName();
    	holder.txtTitle.setText(name);
		holder.txtTitle.setSelected(true);
		holder.txtAddress.setText(entry.getAddress());
		holder.txtCity.setText(
				entry.getSuburb() + " " + entry.getState() + " " + entry.getPostcode());
		// distanceTo gives metres, so dividing by 1000 yields kilometres: 2345 m becomes 2.345 and
		// prints as 2.3km with one decimal.
		float distance = noq.getMyLocation().distanceTo(entry.getLocation())/1000;
		holder.txtDistance.setText(String.format("%.1f", distance) + "km");
        
		String url = null;
		
		try {
			// Parsing through URL only validates the logo address, and toString hands it to the
			// loader as a string. url stays null when parsing throws.
			url = new URL(entry.getLogoDetailsUrl()).toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
        // On a missing or malformed URL the image view is cleared, so a recycled row shows no
        // earlier logo.
        if (url != null) {
        	Log.i("URLEncode",url);
        	imageLoader.DisplayImage(url, ctx, holder.imageView);
        } else {
        	holder.imageView.setImageDrawable(null);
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
