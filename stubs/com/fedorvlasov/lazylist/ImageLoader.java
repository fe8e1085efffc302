// Stand-in for Fedor Vlasov's LazyList class com.fedorvlasov.lazylist.ImageLoader: hands each load to
// Universal Image Loader, which NoQ.onCreate initialises.
package com.fedorvlasov.lazylist;

import android.content.Context;
import android.widget.ImageView;

public class ImageLoader {

	public ImageLoader(Context context) {
	}

	public void DisplayImage(String url, Context context, ImageView imageView) {
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, imageView);
	}
}
