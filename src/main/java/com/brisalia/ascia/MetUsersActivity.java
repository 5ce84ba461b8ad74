/*
 * Lists the users met within a chosen date range, together with their distances. The range starts
 * as the last day and can be changed with two date-picker dialogs. Each change, the search button
 * and every onResume start a MetUsersLoader. The loader posts the session identity, its last
 * location and the range, then rebuilds two parallel lists from the JSON reply, leaving out the
 * session user. The lists are handed to the adapter, and tapping a row opens UserViewActivity with
 * that row's user and distance.
 */
package com.brisalia.ascia;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MetUsersActivity extends SherlockActivity {
	RelativeLayout byDateLayout;
	ListView byDateListView;
	
	/**
	 * listData and distancesData are parallel: index i in both refers to the same met user,
	 * because the loader clears them together and appends to them together.
	 */
	ArrayList<MetUser> listData = new ArrayList<MetUser>();
	ArrayList<Float> distancesData = new ArrayList<Float>();
	
	MetUsersAdapter byDateAdapter;
	/**
	 * The same Date objects are handed to the adapter and to every loader. The pickers change them
	 * in place with setTime rather than assigning new objects, so each holder that keeps a
	 * reference sees the current range.
	 */
	Date byDateSince, byDateTo;
	private void setupActionBar() {
        ActionBarHelper.prepareLayout(this, getSupportActionBar(), R.layout.actionbar_allitems, ActionBarHelper.NONE_ACTIVE);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		
		setContentView(R.layout.activity_met_users);
		if (CurrentSession.checkIfNeedToClose(this)) return;
		
		// The range ends now and starts one calendar day earlier, at the same time of day.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		byDateTo = calendar.getTime();
		calendar.add(Calendar.DATE, -1);
		byDateSince = calendar.getTime();
		
        final MetUsersActivity activity = this;
		
		ImageView backImageView = (ImageView)findViewById(R.id.backImageView);
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// The division is integer division before the conversion to float, e.g. a width of 1080
		// gives 360. The two dividers are set that far in from each edge, which splits the bar
		// into three equal columns.
		float width = displaymetrics.widthPixels / 3;
		
		View dividerLeft = findViewById(R.id.dividerLeft);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)dividerLeft.getLayoutParams();
		layoutParams.setMargins((int)width, 0, 0, 0);
		dividerLeft.setLayoutParams(layoutParams);
    	View dividerRight = findViewById(R.id.dividerRight);
		layoutParams = (RelativeLayout.LayoutParams)dividerRight.getLayoutParams();
		layoutParams.setMargins(0, 0, (int)width, 0);
		dividerRight.setLayoutParams(layoutParams);

		byDateLayout = (RelativeLayout)findViewById(R.id.byDateLayout);
		
		byDateListView = (ListView)findViewById(R.id.byDateListView);
		byDateAdapter = new MetUsersAdapter(this, byDateSince, byDateTo);
		byDateListView.setAdapter(byDateAdapter);
		byDateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
			{
				Intent intent = new Intent(MetUsersActivity.this, UserViewActivity.class);
				// position indexes both parallel lists, so it relies on the adapter showing the
				// lists it was last given by setList.
				intent.putExtra("userObject", listData.get(position).user);
				intent.putExtra("distance", distancesData.get(position));
				startActivity(intent);
			}
		});
		
		final TextView sinceTextView = (TextView)findViewById(R.id.sinceTextView);
		sinceTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Dialog dialog = new Dialog(activity);
				dialog.setContentView(R.layout.date_picker);
				dialog.setTitle(getResources().getString(R.string.selectDate));
				final DatePicker datepicker = (DatePicker)dialog.findViewById(R.id.datepicker);
				
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(byDateSince);
				// The picker opens on the current since date; no change listener is needed because
				// the value is read when the select button is clicked.
				datepicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
				
				// setCalendarViewShown is called through reflection and only from Honeycomb
				// onwards, to hide the calendar view so that only the spinners show. Any failure
				// is ignored and the picker stays as it is.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					try {
					    Method m = datepicker.getClass().getMethod("setCalendarViewShown", boolean.class);
					    m.invoke(datepicker, false);
					}
					catch (Exception e) {
					}
				}
				
				Button set = (Button) dialog.findViewById(R.id.select);
				set.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
		                    if (dialog.isShowing())
		                        dialog.dismiss();
		                } catch (Exception e) {
		                    Log.w("DialogDismiss", "Dialog.dismiss() crashed");
		                }
						
						// getInstance starts from the moment of the click, and only year, month
						// and day are replaced, so the time of day is kept: choosing the 3rd at
						// 14:25 gives the 3rd at 14:25.
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.YEAR, datepicker.getYear());
						calendar.set(Calendar.MONTH, datepicker.getMonth());
						calendar.set(Calendar.DATE, datepicker.getDayOfMonth());
						byDateSince.setTime(calendar.getTimeInMillis());
						sinceTextView.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(byDateSince));
						
						// Reloads at once, using the same Date objects that were just updated.
						new MetUsersLoader(activity, byDateSince, byDateTo, byDateAdapter).execute();
					}
				});
				dialog.show();
			}
		});
		final TextView toTextView = (TextView)findViewById(R.id.toTextView);
		toTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Dialog dialog = new Dialog(activity);
				dialog.setContentView(R.layout.date_picker);
				dialog.setTitle(getResources().getString(R.string.selectDate));
				final DatePicker datepicker = (DatePicker)dialog.findViewById(R.id.datepicker);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(byDateTo);
				datepicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					try {
					    Method m = datepicker.getClass().getMethod("setCalendarViewShown", boolean.class);
					    m.invoke(datepicker, false);
					}
					catch (Exception e) {
					}
				}
				
				Button set = (Button) dialog.findViewById(R.id.select);
				set.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
		                    if (dialog.isShowing())
		                        dialog.dismiss();
		                } catch (Exception e) {
		                    Log.w("DialogDismiss", "Dialog.dismiss() crashed");
		                }
						
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.YEAR, datepicker.getYear());
						calendar.set(Calendar.MONTH, datepicker.getMonth());
						calendar.set(Calendar.DATE, datepicker.getDayOfMonth());
						// Same in-place update as for since, so the adapter and later loaders see
						// the new end date.
						byDateTo.setTime(calendar.getTimeInMillis());
						toTextView.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(byDateTo));
						
						new MetUsersLoader(activity, byDateSince, byDateTo, byDateAdapter).execute();
					}
				});
				dialog.show();
			}
		});
		
		// Initial labels for the default range; the pickers' select buttons overwrite them later.
		sinceTextView.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(byDateSince));
		toTextView.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(byDateTo));
		RelativeLayout searchButton = (RelativeLayout)findViewById(R.id.searchLayout);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new MetUsersLoader(activity, byDateSince, byDateTo, byDateAdapter).execute();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (CurrentSession.checkIfNeedToClose(this)) return;
				
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Recomputes the dividers as in onCreate, so they match the current screen width after a
		// resume.
		float width = displaymetrics.widthPixels / 3;
		
		View dividerLeft = findViewById(R.id.dividerLeft);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)dividerLeft.getLayoutParams();
		layoutParams.setMargins((int)width, 0, 0, 0);
		dividerLeft.setLayoutParams(layoutParams);
    	View dividerRight = findViewById(R.id.dividerRight);
		layoutParams = (RelativeLayout.LayoutParams)dividerRight.getLayoutParams();
		layoutParams.setMargins(0, 0, (int)width, 0);
		dividerRight.setLayoutParams(layoutParams);
    	
    	// Runs on every resume, including right after onCreate, so the list loads when the screen
    	// first opens.
    	new MetUsersLoader(this, byDateSince, byDateTo, byDateAdapter).execute();
	}
	
	private class MetUsersLoader extends AsyncTask<String, Void, Boolean>
	{
		private ProgressDialog dialog;
		private Context context;
		private Date since, to;
		private MetUsersAdapter adapter;
		/**
		 * Set to false only after a 200 reply has been parsed completely; any other status or
		 * exception leaves it true.
		 */
		private boolean error = true;
		
		public MetUsersLoader(Context context, Date since, Date to, MetUsersAdapter adapter)
		{
			dialog = new ProgressDialog(context);
			this.context = context;
			this.since = since;
			this.to = to;
			this.adapter = adapter;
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
				HttpPost httppost = new HttpPost(Config.getmetuserslisturl);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(CurrentSession.currentSession.id)));
				nameValuePairs.add(new BasicNameValuePair("nickname", CurrentSession.currentSession.nickname));
				// When both stored coordinates are exactly 0, the literal "0" is sent for each
				// instead of the float text "0.0". Otherwise the float is sent as is, e.g. 45.5f
				// becomes "45.5".
				if (CurrentSession.getSession(context).lastLatitude == 0 && CurrentSession.getSession(context).lastLongitude == 0) {
					nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(0)));
					nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(0)));
				}
				else {
					nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(CurrentSession.getSession(context).lastLatitude)));
					nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(CurrentSession.getSession(context).lastLongitude)));
				}
				nameValuePairs.add(new BasicNameValuePair("since", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", 
						Locale.US).format(since)));
				nameValuePairs.add(new BasicNameValuePair("to", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", 
						Locale.US).format(to)));			
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				HttpResponse httpresponse = httpclient.execute(httppost);
				if (httpresponse.getStatusLine().getStatusCode() == 200)
				{	
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					httpresponse.getEntity().writeTo(out);
					out.close();
					
					// Both lists are cleared together, and only after a 200 reply, which keeps
					// them the same length.
					listData.clear();
					distancesData.clear();
					String responseString = out.toString();
					JSONArray jArray = new JSONArray(responseString);
					for (int i = 0; i < jArray.length(); i++)
					{
						JSONObject json_data = jArray.getJSONObject(i); // JSON object which corresponds to a single met user
						JSONObject jUser = json_data.getJSONObject("user");
						
						// Set data
						User user = new User(jUser.getInt("id"), jUser.getString("nickname"), 
								jUser.getString("pictureurl"), jUser.getString("email"), 
								jUser.getString("phone"),
								URLDecoder.decode(jUser.getString("facebook"), "UTF-8"), 
								URLDecoder.decode(jUser.getString("status"), "UTF-8"), 
								URLDecoder.decode(jUser.getString("aboutme"), "UTF-8"), 
								jUser.getBoolean("infoVisibleToAll"), jUser.getString("images"), 
								(float)jUser.getDouble("lastLatitude"), (float)jUser.getDouble("lastLongitude"), (float)jUser.getDouble("lastAccuracy"), 
								new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(jUser.getString("lastLocUpdateTime")), 
								jUser.getBoolean("online"));
						
						// An entry is left out only when both its id and its nickname match the
						// session user's; a matching id with a different nickname is kept.
						if (CurrentSession.currentSession.id != user.id || !CurrentSession.currentSession.nickname.equals(user.nickname))
						{
							// The distance is read from the inner user object and the count from
							// the outer entry; the two are appended together so the indexes stay
							// aligned.
							distancesData.add((float)jUser.getDouble("distance"));
							listData.add(new MetUser(user, json_data.getInt("count")));
						}
					}
					error = false;
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			if (error)
				Toast.makeText(context, context.getResources().getString(R.string.connectionError), Toast.LENGTH_LONG).show();
			// The lists are handed over even after an error, so the adapter shows whatever they
			// currently hold.
			adapter.setList(listData, distancesData);
			
	        try {
	            if (dialog.isShowing())
	                dialog.dismiss();
	        } catch (Exception e) {
	            Log.w("DialogDismiss", "Dialog.dismiss() crashed");
	        }
		}
	}
}
