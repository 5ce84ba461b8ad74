/*
 * Shows a map with a labelled marker and an accuracy circle for each user in the intent's
 * "usersList" extra. It also adds a green marker and circle for the current session's own position
 * and animates the camera there at zoom 14. markersData maps each user's list index to its marker
 * id, so onMarkerClick can find the tapped user and open UserViewActivity with that User. Setup
 * stops early if CurrentSession.checkIfNeedToClose says so or if no map could be obtained.
 */
package com.brisalia.ascia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays") public class MapActivity extends SherlockFragmentActivity implements OnMarkerClickListener{

	private GoogleMap map;
	/**
	 * Key is an index into listData and value is the id of that user's marker; only non-null users
	 * get an entry.
	 */
	private HashMap<Integer, String> markersData = new HashMap<Integer, String>();
	private ArrayList<User> listData;
	private ArrayList<Float> distancesData;
	
    private void setupActionBar() {
    	ActionBarHelper.prepareLayout(this, getSupportActionBar(), R.layout.actionbar_allitems, ActionBarHelper.NONE_ACTIVE);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setupActionBar();
	    
	    setContentView(R.layout.activity_map);
	    
	    // Returns before the extras are read when CurrentSession asks this activity to close.
	    if (CurrentSession.checkIfNeedToClose(this)) return;

	    Bundle b = getIntent().getExtras();
	    // Unchecked cast: the extra must hold a serializable ArrayList of User.
	    listData = (ArrayList<User>) b.getSerializable("usersList");
	    distancesData = (ArrayList<Float>) b.getSerializable("distances");
			
			initialiseMap();
			// initialiseMap leaves map null and shows a toast when the fragment has no map, so the
			// rest of the setup is skipped.
			if (map == null) return;
					
			map.setOnMarkerClickListener(this);
			
			
			// CUSTOM BACK BUTTON
			final Activity activity = this;
			
			// custom back button listener
			OnClickListener backListener = new OnClickListener() {
				@Override
				public void onClick(View v) { activity.finish(); }
			};
			
			TextView backTextView = ((TextView)findViewById(R.id.backTextView));
			ImageView backImageView = ((ImageView)findViewById(R.id.backImageView));
			
			backTextView.setOnClickListener(backListener);
			backImageView.setOnClickListener(backListener);
			
			
			IconGenerator iconFactory = new  IconGenerator (this);
			
			iconFactory.setBackground(getResources().getDrawable(R.drawable.mapmarker));
			iconFactory.setTextAppearance( R.style.MapMarkerTextAppearance);
			
			for (int i=0; i<listData.size(); i++){
				// Null entries are skipped, but i is still used as the key, so keys stay equal to
				// listData positions.
				if (listData.get(i) == null) continue;
				
				LatLng position = new LatLng(listData.get(i).lastLatitude, listData.get(i).lastLongitude);
				Marker marker = addIcon(iconFactory, listData.get(i).nickname, position);
				
				markersData.put(i, marker.getId());
				
				// This will add a radius 
				map.addCircle(new CircleOptions()
			        		.center(position)
			        		.radius(listData.get(i).lastAccuracy)
			        		.strokeWidth(3)
			        		.strokeColor(Color.WHITE));				
			}
			
			// The style is switched only after the loop, so only the own marker is green; that
			// marker is not stored in markersData, so tapping it opens nothing.
			iconFactory.setStyle(IconGenerator.STYLE_GREEN);
			
			LatLng position = new LatLng(CurrentSession.currentSession.lastLatitude, CurrentSession.currentSession.lastLongitude);
			addIcon(iconFactory, getResources().getString(R.string.me), position);				
			
			// This will add a radius 
			map.addCircle(new CircleOptions()
		        		.center(position)
		        		.radius(CurrentSession.currentSession.lastAccuracy)
		        		.strokeWidth(3)
		        		.strokeColor(Color.rgb(102, 153, 0)));			
			
			
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 14));

	}
	
	/**
	 * Renders text into a bitmap using the generator's current background and style, and anchors
	 * it at the generator's anchor point so the marker's tip sits on position.
	 */
	private Marker addIcon(IconGenerator iconFactory, String text, LatLng position) {
	    MarkerOptions markerOptions =
	        new MarkerOptions().
	            icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(text))).
	            position(position).
	            anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

	    return map.addMarker(markerOptions);
	}
	
	
	
	/**
	 * Looks up the map only while map is null, so repeated calls from onCreate and onResume reuse
	 * the first map obtained.
	 */
	void initialiseMap() {
	   if (map == null) { 	
		   map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapsfragment)).getMap();
       
		   // check if we were successful in obtaining the map.
		   if (map == null)
			   Toast.makeText(this, getResources().getString(R.string.mapError) + "!", Toast.LENGTH_LONG).show();
	   } 
	}
	
	 
	@Override
	protected void onResume() {
	    super.onResume();
	    if (CurrentSession.checkIfNeedToClose(this)) return;
	    
	    initialiseMap();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Scans every entry for a matching marker id and does not stop at the first match.
		for (Map.Entry<Integer, String> e : markersData.entrySet()){
			String markerId = e.getValue();
			if (markerId.equals(marker.getId())){
				Intent intent = new Intent(this, UserViewActivity.class);  
				intent.putExtra("userObject", listData.get(e.getKey()));
				startActivity(intent);
			}
		}
		// Returning true consumes the click, so the map's default marker behaviour does not run.
		return true;
	}
}
