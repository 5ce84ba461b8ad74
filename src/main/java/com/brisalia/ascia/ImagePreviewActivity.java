/*
 * Shows a swipeable gallery of image URLs passed in the launching intent, opening at a given
 * index. After it sets up the action bar and layout, it returns early when no network is
 * available, which leaves the pager with no adapter.
 */
package com.brisalia.ascia;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;

public class ImagePreviewActivity extends SherlockActivity {

	
	private void setupActionBar(){
		ActionBar actionbar = getSupportActionBar();
		ActionBarHelper.prepareLayout(this, actionbar, R.layout.actionbar_allitems, ActionBarHelper.NONE_ACTIVE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupActionBar();
		
		setContentView(R.layout.activity_image_preview);
		
		
				if (!NetworkChecker.checkNetworkAvailability(this))
					return;

				
				Bundle extras = getIntent().getExtras();
				
				// Expects "imageUrls" as a serialized ArrayList of strings; a missing "current"
				// extra gives index 0.
				ArrayList<String> images = (ArrayList<String>)extras.getSerializable("imageUrls");
				int current = extras.getInt("current");
				
				
				ViewPager pager = (ViewPager) findViewById(R.id.pager);
				ImagePreviewAdapter adapter = new ImagePreviewAdapter(this, images);
				pager.setAdapter(adapter);
				pager.setCurrentItem(current);
		
	}

}
