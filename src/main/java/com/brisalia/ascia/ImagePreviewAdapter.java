/*
 * Gives a pager one ImageView per image URL. Each view is filled through ImgLoader when its page
 * is created and removed from the container when the pager drops it.
 */
package com.brisalia.ascia;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

public class ImagePreviewAdapter extends PagerAdapter {

	private Context context;
	private ArrayList<String> images;

	public ImagePreviewAdapter(Context context, ArrayList<String> images) {
		this.context = context;
		this.images = images;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the ImageView itself, so comparing identity is enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageview = new ImageView(context);
		ImgLoader.getInstance(context).displayImage(images.get(position), imageview, ImgLoader.options);
		container.addView(imageview);
		return imageview;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the same ImageView that instantiateItem added and returned, keeping the
		// container's children in step with the live pages.
		container.removeView((View) object);
	}
}
