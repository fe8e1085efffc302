/*
 * Pages featured store logos four to a page for a ViewPager. The constructor builds one drawable
 * per store, in list order, and fixes the page count. instantiateItem then reads those drawables
 * by page offset, and destroyItem removes the page the pager hands back. Because images is static,
 * building another adapter replaces the list that every instance reads.
 */
package au.com.mivonix.franchise.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import au.com.mivonix.franchise.R;
import au.com.mivonix.franchise.Util;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import java.util.ArrayList;
import java.util.List;

public class MyAdapter extends PagerAdapter {

	private static final String TAG = "MyAdapter";
	private List<AppStore> featuredStores;
	private static List<Drawable> images;
	private int viewPages;

	public MyAdapter(List<AppStore> featuredStores) {
		this.featuredStores = featuredStores;
		loadDrawables();							// load a drawable for each featured store logo
        
        // four logos per page
        viewPages = (int) Math.ceil(featuredStores.size() / 4f);
        Log.d(TAG, "Number of view pages : " + viewPages);
	}
	
	private void loadDrawables() {

		List<Drawable> d = new ArrayList<Drawable>();
		
		for (AppStore s : featuredStores) {
			d.add(Util.drawableFromUrl(s.getLogoFeaturedUrl()));
		}
		
		images = d;
	}

	@Override
	public int getCount() {
		// Nine stores give ceil(9 / 4f) = ceil(2.25) = 3 pages, and an empty list gives 0.
		return viewPages;
	}
	
	@Override
	public Object instantiateItem(View collection, int position) {		
		// get layout inflator and inflate linear layout
		LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.image_gallery, null);
		
		Log.i(TAG, "Instantiating item at position: " + position);
		
		// This equals position * 4, the index of the page's first logo, so page 2 starts at index
		// 8.
		int baseIndex = position + (position * 3);
		
		ImageView imageView1 = (ImageView) layout.findViewById(R.id.imageView1);
		ImageView imageView2 = (ImageView) layout.findViewById(R.id.imageView2);
		ImageView imageView3 = (ImageView) layout.findViewById(R.id.imageView3);
		ImageView imageView4 = (ImageView) layout.findViewById(R.id.imageView4);
		
		// The first slot needs no bounds check, because with ceil(size / 4) pages the last page's
		// first index is always below the list size.
		imageView1.setImageDrawable(images.get(baseIndex));
		
		// Later slots are set only when their index exists. With nine stores the third page fills
		// index 8 alone and leaves its other three image views unset.
		if ((baseIndex + 1) < images.size())
			imageView2.setImageDrawable(images.get(baseIndex + 1));
		
		if ((baseIndex + 2) < images.size())
			imageView3.setImageDrawable(images.get(baseIndex + 2));
		
		if ((baseIndex + 3) < images.size())
			imageView4.setImageDrawable(images.get(baseIndex + 3));
		
		// Add the layout to the parent
		((ViewPager) collection).addView(layout);
		
		// The layout itself is the key object, which isViewFromObject compares by identity.
		return layout;
	}
	
	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((LinearLayout) view);
	}
	
    @Override
    public boolean isViewFromObject(View view, Object object) {
    	return view == ((LinearLayout) object);
    }
    
	@Override
	public void finishUpdate(View arg0) {}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {}

	/**
	 * Returning null means no page state is saved for a restore.
	 */
	@Override
	public Parcelable saveState() { return null; }

	@Override
	public void startUpdate(View arg0) {}

}
