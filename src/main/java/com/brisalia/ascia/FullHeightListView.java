/*
 * Changes only measuring, so the list reports the combined height of all its rows instead of
 * scrolling within itself.
 */
package com.brisalia.ascia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list inside a ScrollView: measures to the full height of all its rows.
 */
public class FullHeightListView extends ListView {

	public FullHeightListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MAX_VALUE >> 2, which is 536870911, fits in the 30 bits a MeasureSpec leaves beside its
		// two mode bits.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
