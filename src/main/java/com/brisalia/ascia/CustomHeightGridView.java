/*
 * A GridView that, on each measure, writes a height derived from the current screen width into its
 * own layout params.
 */
package com.brisalia.ascia;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.GridView;

public class CustomHeightGridView extends GridView {
	private float height;
	private DisplayMetrics displaymetrics = new DisplayMetrics();
	private Context context;
	
	public CustomHeightGridView(Context context) {
		super(context);
		this.context = context;
	}
	
	public CustomHeightGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public CustomHeightGridView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Height is set to half the screen width
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		((Activity) getContext())
				.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int screenwidth = displaymetrics.widthPixels;
		ViewGroup.LayoutParams params = getLayoutParams();
		// Integer division comes first: a width of 1081 gives 270 * 2 = 540, so an odd width
		// rounds down. The value goes into the layout params, not setMeasuredDimension, so it
		// counts when the parent next measures with those params.
		params.height = (screenwidth / 4) * 2;
	}

	public void setHeightDp(int dp) {
	    height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	
}
