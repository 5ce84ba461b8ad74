/*
 * Shows a paged list of the users who viewed the current user's profile, with each viewer's
 * distance and the time of the view. onResume clears the lists and starts a ViewsLoader for page
 * 0. Scrolling near the end raises page and starts another loader, which posts the session id,
 * nickname, last position and page number, then parses a count-prefixed JSON array. The loader
 * appends to two parallel lists, views and distancesData, which the adapter reads by the same
 * index and which a tapped row uses to open UserViewActivity. The isDownloading and fullyLoaded
 * flags stop overlapping or pointless requests.
 */
package com.brisalia.ascia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

public class ProfileViewsActivity extends SherlockActivity{

	private void setupActionBar()
	{
		ActionBarHelper.prepareLayout(this, this.getSupportActionBar(), R.layout.actionbar_allitems, ActionBarHelper.NONE_ACTIVE);
	}
	
	private ProfileViewsAdapter adapter;
	private TextView profileViewsTextView;
	
	/**
	 * Parallel to distancesData: index i in both lists belongs to the same view. Both are handed
	 * to the adapter by reference, so they must always grow together.
	 */
	private ArrayList<ProfileView> views = new ArrayList<ProfileView>();
	private ArrayList<Float> distancesData = new ArrayList<Float>();
	
	/**
	 * Zero-based page sent to the server. It is raised before each scroll-triggered load and
	 * lowered again when that load fails, so the failed page is retried on the next scroll.
	 */
	private int page;
	private int totalViewsCount;
	private boolean isDownloading = false;
	/**
	 * Set once the server returns an empty page, and cleared only in onResume.
	 */
	private boolean fullyLoaded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setupActionBar();
		
		setContentView(R.layout.activity_profile_views);

		if (!CurrentSession.checkIfNeedToClose(this))
		{
			adapter = new ProfileViewsAdapter(this);

			final ListView listview = (ListView) findViewById(R.id.listview);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent(ProfileViewsActivity.this, UserViewActivity.class);
					// The row position indexes both parallel lists directly, because the adapter
					// shows views in the same order as these lists.
					intent.putExtra("userObject", views.get(position).who);
					intent.putExtra("distance", distancesData.get(position));
					startActivity(intent);				
				}	        	
			});
			final Activity activity = this;
			listview.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Load the next page when the end of the list is reached
					if (firstVisibleItem+visibleItemCount >= totalItemCount-1 &&
						isDownloading == false &&
						views.size() != 0 && fullyLoaded == false)
					{
						// The condition fires within one row of the end: with first 10, visible 8
						// and total 19, 18 >= 18. Requiring a non-empty list keeps this from
						// starting a load before the page 0 load from onResume has delivered.
						// isDownloading is set in onPreExecute on the UI thread, which blocks a
						// second loader while one runs.
						page++;
						ViewsLoader loader = new ViewsLoader(activity);
						loader.execute();
					}
				}
			});
			
			ImageView backImageView = (ImageView)findViewById(R.id.backImageView);
			backImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
			
			profileViewsTextView = (TextView)findViewById(R.id.profileViewsTextView);
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		if (!CurrentSession.checkIfNeedToClose(this))
		{
			// Every return to the activity, including coming back from UserViewActivity, reloads
			// the list from page 0.
			views.clear();
			distancesData.clear();
			this.page = 0;
			fullyLoaded = false;
			new ViewsLoader(this).execute();
		}
	}
	
	private class ViewsLoader extends AsyncTask<String, Void, Boolean> {

		private Context context;
		
		public ProgressDialog dialog;
		private ArrayList<ProfileView> newViews = new ArrayList<ProfileView>();
		private ArrayList<Float> newDistances = new ArrayList<Float>();
		/**
		 * Starts true and is cleared only after a 200 response has been fully parsed. A non-200
		 * status or any exception during the request or parsing therefore counts as a failure.
		 */
		private boolean error = true;

		public ViewsLoader(Context context) {
			dialog = new ProgressDialog(context);
			this.context = context;
		}

		protected void onPreExecute(){
			dialog.setMessage(context.getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			dialog.show();	

			isDownloading = true;
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			String result;
			try	{
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(Config.getprofileviewsurl);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(CurrentSession.currentSession.id)));
				nameValuePairs.add(new BasicNameValuePair("nickname", CurrentSession.currentSession.nickname));
				// When both stored coordinates are zero, the literal "0" is sent for each;
				// otherwise the stored values are sent.
				if (CurrentSession.getSession(context).lastLatitude == 0 && 
					CurrentSession.getSession(context).lastLongitude == 0)
				{
					nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(0)));
					nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(0)));
				}
				else
				{
					nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(CurrentSession.getSession(context).lastLatitude)));
					nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(CurrentSession.getSession(context).lastLongitude)));	
				}		
				nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse httpresponse = httpclient.execute(httppost);
				if (httpresponse.getStatusLine().getStatusCode() == 200) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					httpresponse.getEntity().writeTo(out);
					out.close();

					result = out.toString();

					// Response starts with the total count followed by ";" and a JSON array
					String[] totalCount = result.split("\\;");
					totalViewsCount = Integer.parseInt(totalCount[0]);
					// For "42;[...]" the count is 42, and removing the "42;" prefix leaves the
					// JSON array to parse.
					result = result.replace(totalCount[0]+";", "");
					
					JSONArray jArray = new JSONArray(result);
					
					// An empty page marks the end of the list, so onScroll stops requesting more.
					if (jArray.length() == 0)
						fullyLoaded = true;
					else
					{
						for (int i = 0; i < jArray.length(); i++) {

							JSONObject json_data = jArray.getJSONObject(i);	
							JSONObject userObj = json_data.getJSONObject("user");
							User newUser = new User(userObj.getInt("id"), 
									userObj.getString("nickname"), 
									userObj.getString("pictureurl"), 
									userObj.getString("email"), 
									userObj.getString("phone"), 
									URLDecoder.decode(userObj.getString("facebook"), "UTF-8"), 
									URLDecoder.decode(userObj.getString("status"), "UTF-8"), 
									URLDecoder.decode(userObj.getString("aboutme"), "UTF-8"), 
									userObj.getBoolean("infoVisibleToAll"), 
									userObj.getString("images"), 
									(float)userObj.getDouble("lastLatitude"), 
									(float)userObj.getDouble("lastLongitude"), 
									(float)userObj.getDouble("lastAccuracy"),
									new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(userObj.getString("lastLocUpdateTime")), 
									userObj.getBoolean("online"));
							
							// The distance comes from the user object and is stored at the same
							// index as the view added below.
							newDistances.add((float) userObj.getDouble("distance"));
							
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
							Date dateWhenViewed = sdf.parse(json_data.getString("date"));
							
							ProfileView view = new ProfileView(newUser, dateWhenViewed);
							newViews.add(view);
						}						
					}
					error = false;
				}				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			// The return value is not used; onPostExecute decides the outcome from the error flag.
			return null;
		}

		protected void onPostExecute(Boolean b) {
			if (error) {
				Toast.makeText(context, context.getResources().getString(R.string.connectionError), Toast.LENGTH_LONG).show();
				// Undoes the increment made in onScroll so the same page is requested again. Any
				// entries a failed parse had already put into newViews are discarded.
				page--;
			} else {
				views.addAll(newViews);
				distancesData.addAll(newDistances);
			}
			// Called even on failure so the header count and the list are redrawn together; the
			// adapter keeps these same list objects.
			adapter.setList(views, distancesData);
			profileViewsTextView.setText(context.getResources().getString(R.string.profileViews2)+" ("+totalViewsCount+")");
			
			isDownloading = false;
			
			// Wrapped so that a failure to dismiss, such as after the activity's window has gone,
			// only logs a warning.
			try{
				if (dialog.isShowing())
					dialog.dismiss();
			} catch(Exception e)
			{
				Log.w("DialogDismiss", "Dialog.dismiss() crashed");
			}					
		}
	}
}
