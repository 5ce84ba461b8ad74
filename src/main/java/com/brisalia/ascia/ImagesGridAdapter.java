/*
 * Adapts a list of image URLs to grid cells and loads each non-null URL into its cell through the
 * shared ImgLoader instance. A null entry becomes a white placeholder cell with a fixed icon, and
 * its height comes from the screen width. setList swaps the backing list and refreshes the grid.
 */
package com.brisalia.ascia;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ImagesGridAdapter extends ArrayAdapter<String>{
	private LayoutInflater inflater;
	private Context context;
	private ArrayList<String> imagesUrls = new ArrayList<String>();
	
	

	public ImagesGridAdapter(Context context, ArrayList<String> objects) {
		super(context, R.layout.imagesgrid_item, objects);
		inflater = ((Activity)context).getLayoutInflater();
		this.context = context;
		imagesUrls = objects;
		
	}

	
	public void setList(ArrayList<String> objects) {
		imagesUrls = objects;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// The count comes from imagesUrls, not from the list held by the superclass, so after
		// setList only imagesUrls decides the rows.
		return imagesUrls.size();
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View view = inflater.inflate(R.layout.imagesgrid_item, parent, false);
	    ImageView iv = (ImageView) view.findViewById(R.id.imageview);
	    
	    if (imagesUrls.get(position)!=null){
    	    ImageLoader imageLoader = ImgLoader.getInstance(context);
			imageLoader.displayImage(imagesUrls.get(position), iv);
	    }
	    else{
	    	//empty cell
	    	//setting background white so even when the list will be used by something else, item will still be white
	    	view.setBackgroundColor(context.getResources().getColor(R.color.white));
	    	
	    	//calculate screen width
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    	int width = metrics.widthPixels;
			ViewGroup.LayoutParams layparams = view.getLayoutParams();
			// The height is a quarter of the screen width minus 3 dp. For example, at 1080 px wide
			// and density 3 this gives 270 - 9 = 261 px.
			layparams.height = width/4 - (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) *3;
			
			//this is empty cell object, just a symbol  
			iv.setImageResource(R.drawable.newphoto);
			iv.setAdjustViewBounds(true);
			// The icon is capped at 35 dp each way, and setAdjustViewBounds keeps its aspect ratio
			// inside that box.
			iv.setMaxHeight(dpToPx(35));
			iv.setMaxWidth(dpToPx(35));
			
	    }
		
	    
	    return view;
	}

	
	/**
	 * Converts dp to pixels at the display density and truncates, so 35 dp at density 2.0 is 70
	 * px.
	 */
	private int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);       
	    return px;
	}
	
}
