/*
 * Builds the custom action bar shared by the app's screens: prepareLayout hides the stock title,
 * icon and home button, inflates the given layout, sizes its icon to the theme's action bar
 * height, wires click handlers and installs the layout as the bar's custom view. The section
 * handlers navigate by starting a sibling screen and finishing the current one with no animation.
 * They return a result carrying requestClose to whichever screen started the current one for a
 * result. The static goingToMain flag records that the icon was used to leave a non-main screen.
 */
package com.brisalia.ascia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;

public class ActionBarHelper {
	/**
	 * Values for the activated argument of prepareLayout; any other value, including NONE_ACTIVE,
	 * leaves all three coloured lines unchanged.
	 */
	public static final int NONE_ACTIVE = 0;
	public static final int PEOPLE_ACTIVE = 1;
	public static final int MESSAGES_ACTIVE = 2;
	public static final int FAVOURITES_ACTIVE = 3;
	/**
	 * Set to true just before the icon finishes a non-main screen; nothing in this class sets it
	 * back to false.
	 */
	public static boolean goingToMain = false;
	
	
	
	// prepare system to use custom actionbar
	public static RelativeLayout prepareLayout(final Activity context, ActionBar actionBar, int layoutId, int activated) {
		// Every stock action bar element is switched off so the custom view installed at the end
		// is the only content shown.
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setIcon(null);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		// Inflated with a null parent, so the XML root's layout params are not applied here; the
		// view is attached later by setCustomView.
		RelativeLayout layout = (RelativeLayout) context.getLayoutInflater().inflate(layoutId, null);
		TypedValue tv = new TypedValue();
		ImageView iconImageView = (ImageView)layout.findViewById(R.id.iconImageView);
		int actionBarHeight = 0;
	    // If the theme has no actionBarSize the height stays 0 and the icon collapses to nothing.
	    // For example, a 56dp bar on a density-3.0 screen gives 168 px for both width and height,
	    // keeping the icon square and as tall as the bar.
	    if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
	    {
	        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
	    }
	    
	    iconImageView.getLayoutParams().width = actionBarHeight;
	    iconImageView.getLayoutParams().height = actionBarHeight;
	    
		// LoggedInActivity gets no icon handler. Elsewhere the icon only finishes the current
		// screen. A fresh LoggedInActivity is started only when the screen was launched with the
		// from_notification extra set to true.
		if (!(context instanceof LoggedInActivity)) {
			iconImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goingToMain = true;
					Bundle extra = context.getIntent().getExtras();
					context.finish();
					if (extra != null && extra.getBoolean("from_notification")) {
						Intent intent = new Intent(context, LoggedInActivity.class);
						context.startActivity(intent);
					}
					// Passing 0, 0 suppresses the window animation for the finishing screen and
					// any screen just started.
					context.overridePendingTransition(0, 0);
				}
			});
		}
		
		// settings
		ImageView optionsImageView = (ImageView)layout.findViewById(R.id.optionsImageView);
		optionsImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SettingsActivity.class);
				context.startActivity(intent);
			}
		});
		
		// Colours the underline of the active section; the matching line view must exist in the
		// inflated layout, since findViewById's result is used without a check.
		switch (activated) {
		case ActionBarHelper.PEOPLE_ACTIVE:
			layout.findViewById(R.id.peopleColoredLine).setBackgroundResource(R.color.peopleColor);
			break;
			
		case ActionBarHelper.MESSAGES_ACTIVE:
			layout.findViewById(R.id.messagesColoredLine).setBackgroundResource(R.color.messagesColor);
			break;
			
		case ActionBarHelper.FAVOURITES_ACTIVE:
			layout.findViewById(R.id.favouritesColoredLine).setBackgroundResource(R.color.favouritesColor);
			break;
			
		}

		// Section icons may be absent from a given layout, hence the null checks below; each
		// present icon opens its section's screen and closes this one.
		ImageView peopleImageView = (ImageView)layout.findViewById(R.id.peopleImageView);
		ImageView messagesImageView = (ImageView)layout.findViewById(R.id.messagesImageView);
		ImageView favouritesImageView = (ImageView)layout.findViewById(R.id.favouritesImageView);
		if (peopleImageView != null) {
			peopleImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(context, ListActivity.class);
					if (context.getIntent().getExtras() != null) {
						// Forwarding the current extras keeps values such as from_notification and
						// userObject available to the new screen.
						intent.putExtras(context.getIntent().getExtras());
					}
					
					context.startActivity(intent);
					// RESULT_OK with requestClose=true is delivered to a screen that started this
					// one for a result, letting it close too.
					Intent result = new Intent();
					result.putExtra("requestClose", true);
					context.setResult(Activity.RESULT_OK, result);
					context.finish();
					context.overridePendingTransition(0, 0);
			    }
			});
		}
		
		if (messagesImageView != null) {
			messagesImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(context, MessagesActivity.class);
					if (context.getIntent().getExtras() != null) {
						intent.putExtras(context.getIntent().getExtras());
					}
					
					context.startActivity(intent);
					Intent result = new Intent();
					result.putExtra("requestClose", true);
					context.setResult(Activity.RESULT_OK, result);
					context.finish();
					context.overridePendingTransition(0, 0);
			    }
			});
		}
		
		if (favouritesImageView != null) {
			favouritesImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(context, FavouritesActivity.class);
					if (context.getIntent().getExtras() != null) {
						intent.putExtras(context.getIntent().getExtras());
					}
					
					context.startActivity(intent);
					Intent result = new Intent();
					result.putExtra("requestClose", true);
					context.setResult(Activity.RESULT_OK, result);
					context.finish();
					context.overridePendingTransition(0, 0);
			    }
			});
		}
		
		
		
		// Returned so the caller can look up further views inside the bar.
		actionBar.setCustomView(layout);
		return layout;
	}
}
