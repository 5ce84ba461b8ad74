/*
 * Shows on a map the places where the session user met one other user within a date range.
 * onCreate reads that user and the range from the intent extras, fills the header views and looks
 * up the map. Each onResume starts GetMapCoords, which posts the request on a background thread
 * and refills listData from the JSON reply. Its onPostExecute then calls updateMapCoords on the UI
 * thread, which draws one labelled red marker per point and fits the camera around them.
 */
package com.brisalia.ascia;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MetUserMapActivity extends SherlockFragmentActivity {
	/**
	 * Filled by GetMapCoords.doInBackground and read by updateMapCoords; cleared only once a 200
	 * response has arrived, so a failed request leaves the previous points in place.
	 */
	private ArrayList<MetUserCoord> listData = new ArrayList<MetUserCoord>();
	private User what;
	private Date since, to;
	
	private GoogleMap map;
	
	private void setupActionBar() {
        ActionBarHelper.prepareLayout(this, getSupportActionBar(), R.layout.actionbar_allitems, ActionBarHelper.NONE_ACTIVE);
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        
        setContentView(R.layout.activity_met_user_map);
        // Returning here skips reading the extras, so what, since and to stay null for this
        // instance.
        if (CurrentSession.checkIfNeedToClose(this)) return;
        
        Bundle extras = getIntent().getExtras();
        // Callers must put "what", "since" and "to" in the extras; the casts assume those types.
        what = (User)extras.getSerializable("what");
        since = (Date)extras.getSerializable("since");
        to = (Date)extras.getSerializable("to");
        
        ImageView pictureImageView = (ImageView)findViewById(R.id.pictureImageView);
		ImgLoader.getInstance(this).displayImage(what.pictureurl, pictureImageView);
        
        TextView nicknameTextView = (TextView)findViewById(R.id.nicknameTextView);
        nicknameTextView.setText(what.nickname);
        
        TextView statusTextView = (TextView)findViewById(R.id.statusTextView);
        statusTextView.setText(what.status);
        
        initialiseMap();
    }


    @Override
	protected void onResume() {
		super.onResume();
		if (CurrentSession.checkIfNeedToClose(this)) return;
		
		// Runs on every resume, so coming back to this screen reloads the points from the server.
		new GetMapCoords(this).execute();
	}
    
    /**
     * Renders the label into a bubble bitmap with the given generator and anchors it at the
     * generator's anchor, so the bubble's point rather than its corner sits on the position.
     */
    private Marker addIcon(IconGenerator iconFactory, String text, LatLng position) {
        MarkerOptions markerOptions = new MarkerOptions().
                icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(text))).
                position(position).
                anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

        return map.addMarker(markerOptions);
    }
	
	private void updateMapCoords() {
		// Clears markers from an earlier load first, so that repeated resumes don't stack
		// duplicates.
		map.clear();
		IconGenerator iconFactory = new IconGenerator(this);
		iconFactory.setStyle(IconGenerator.STYLE_RED);
		
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for(int i = 0; i < listData.size(); i++) {
			LatLng position = new LatLng(listData.get(i).latitude, listData.get(i).longitude);
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(listData.get(i).date);
			String dateStr;
			Date current = new Date();
			// Age in whole hours, truncated. A point 30 hours old gives 30, which is at least 24,
			// so it gets a month-day label; one 5 h 59 min old gives 5 and gets an hour:minute
			// label. MONTH is zero-based, hence the + 1.
			long diff = (current.getTime() - listData.get(i).date.getTime()) / 1000 / 60 / 60;
			if (diff >= 24) {
				dateStr = String.format(Locale.getDefault(), "%02d-%02d", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
			}
			else {
				dateStr = String.format(Locale.getDefault(), "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
			}
			
			addIcon(iconFactory, dateStr, position);
			builder.include(position);
		}
		
		// Bounds cannot be built without at least one point
		if (listData.isEmpty()) return;
		
		// Fits every included point inside the view with 10 pixels of padding.
		CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 10);
    	map.moveCamera(update);
		map.animateCamera(update);
	}
	
	private class GetMapCoords extends AsyncTask<String, Void, Boolean>
	{
		private ProgressDialog dialog;
		private Context context;
		/**
		 * Starts true and is cleared only after a 200 reply has been fully parsed, so a non-200
		 * status or any exception leaves it true.
		 */
		private boolean error = true;
		
		public GetMapCoords(Context context)
		{
			dialog = new ProgressDialog(context);
			this.context = context;
		}
		
		@Override
		protected void onPreExecute()
		{
			dialog.setMessage(context.getResources().getString(R.string.loading));
	        dialog.setCancelable(false);
	        dialog.show();
		}
		
		@Override
		protected Boolean doInBackground(String... parameters)
		{
			try
			{
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(Config.getmetusermapdataurl);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("who", CurrentSession.currentSession.nickname));
				nameValuePairs.add(new BasicNameValuePair("what", what.nickname));
				// Locale.US keeps the digits and separators fixed whatever the device locale is.
				nameValuePairs.add(new BasicNameValuePair("since", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", 
						Locale.US).format(since)));
				nameValuePairs.add(new BasicNameValuePair("to", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", 
						Locale.US).format(to)));			
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				HttpResponse httpresponse = httpclient.execute(httppost);
				StatusLine statusline = httpresponse.getStatusLine();
				if (statusline.getStatusCode() == 200)
				{	
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					httpresponse.getEntity().writeTo(out);
					out.close();
					
					listData.clear();
					String responseString = out.toString();
					JSONArray jArray = new JSONArray(responseString);
					for (int i = 0; i < jArray.length(); i++)
					{
						JSONObject json_data = jArray.getJSONObject(i); // JSON object which corresponds to a single coordinate
						
						// Set data
						listData.add(new MetUserCoord((float)json_data.getDouble("latitude"), (float)json_data.getDouble("longitude"), 
								new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(json_data.getString("date"))));
					}
					error = false;
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			// The result value is never used; the error field carries the outcome to
			// onPostExecute.
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			if (error)
				Toast.makeText(context, context.getResources().getString(R.string.connectionError), Toast.LENGTH_LONG).show();
			// Redraws even after an error, showing whatever listData holds. Drawing is skipped
			// when initialiseMap got no map.
			if (map != null)
				updateMapCoords();
			
	        // dismiss can throw if the activity's window is already gone; that is only logged.
	        try {
	            if (dialog.isShowing())
	                dialog.dismiss();
	        } catch (Exception e) {
	            Log.w("DialogDismiss", "Dialog.dismiss() crashed");
	        }
		}
	}
	
	/**
	 * Looks the map up once from the fragment. If getMap returns null, a toast is shown and map
	 * stays null, which makes onPostExecute skip drawing.
	 */
	void initialiseMap()
	{
		if (map == null) {
			map=((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapsfragment)).getMap();

			if (map == null) {
				Toast.makeText(this, getResources().getString(R.string.mapError) + "!", Toast.LENGTH_LONG).show();
			}
		}
	}
}
