/*
 * Shows a screen that loads six lists of users from one server request: myRequests, favourites,
 * forMeRequests, deniedRequests, blocked and meBlocked. Each list renders in its own
 * FullHeightListView inside a section layout that is hidden when empty. onResume empties every
 * adapter and starts the FavouritesListLoader task. That task posts the session's id, nickname and
 * last location, then parses the JSON reply into paired user and distance lists on a background
 * thread. onPostExecute then hands those lists to the adapters and updates the headers and
 * visibility. Tapping a row opens UserViewActivity for that user, and a close request coming back
 * from it finishes this screen too.
 */
package com.brisalia.ascia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

/**
 * The activity owns all the list data. The loader writes into these fields and the click listeners
 * read from them, so both sides share the same ArrayList instances.
 */
public class FavouritesActivity extends SherlockActivity {
	
	private FullHeightListView myRequestsListview;
	private FullHeightListView favsListview;
	private FullHeightListView forMeRequestsListview;
	private FullHeightListView deniedRequestsListview;
	private FullHeightListView myBlockedListview;
	private FullHeightListView meBlockedListview;
	/**
	 * The three plain ListAdapter instances differ only by row layout. The other three sections
	 * use their own adapter classes, each built from this activity.
	 */
	private ListAdapter myRequestsAdapter;
	private ListAdapter favsadapter;
	private MyRequestsListAdapter forMeRequestsAdapter;
	private DeniedRequestsListAdapter deniedRequestsAdapter;
	private MyBlockedListAdapter myBlockedAdapter;
	private ListAdapter meBlockedAdapter;
	/**
	 * The lists come in pairs: a user list and a distance list that the loader fills in step.
	 * Index i in one always matches index i in the other, and the click listeners rely on this by
	 * reading the same position from both.
	 */
	private ArrayList<User> myRequestsListData = new ArrayList<User>();
	private ArrayList<Float> myRequestsDistancesData = new ArrayList<Float>();
	private ArrayList<User> favslistData = new ArrayList<User>();
	private ArrayList<Float> favsdistancesData = new ArrayList<Float>();
	private ArrayList<User> forMeRequestsListData = new ArrayList<User>();
	private ArrayList<Float> forMeRequestsDistancesData = new ArrayList<Float>();
	private ArrayList<User> deniedRequestsListData = new ArrayList<User>();
	private ArrayList<Float> deniedRequestsDistancesData = new ArrayList<Float>();
	private ArrayList<User> myBlockedListData = new ArrayList<User>();
	private ArrayList<Float> myBlockedDistancesData = new ArrayList<Float>();
	private ArrayList<User> meBlockedListData = new ArrayList<User>();
	private ArrayList<Float> meBlockedDistancesData = new ArrayList<Float>();

	private TextView myRequestsTextView;
	private TextView favouritesTextView;
	private TextView forMeRequestsTextView;
	private TextView deniedRequestsTextView;
	private TextView myBlockedTextView;
	private TextView meBlockedTextView;
	
	/**
	 * These are the section containers. onPostExecute sets each one to GONE when its user list is
	 * empty and to VISIBLE otherwise, so its header and list show or hide together.
	 */
	private RelativeLayout myRequestsLayout;
	private RelativeLayout favsLayout;
	private RelativeLayout forMeRequestsLayout;
	private RelativeLayout deniedRequestsLayout;
	private RelativeLayout myBlockedLayout;
	private RelativeLayout meBlockedLayout;
	
	/**
	 * Request codes that onActivityResult uses to tell returning children apart. Only
	 * USERVIEW_ACTIVITY_REQUEST is started in this class.
	 */
	private static final int USERVIEW_ACTIVITY_REQUEST = 4;
	private static final int MAP_ACTIVITY_REQUEST = 5;
	/**
	 * Set to true after the first load finishes. Nothing in this class sets it back to false, so
	 * from then on every window focus change scrolls the page to the top.
	 */
	private boolean needsRescroll = false;
	
	private void setupActionBar() {
		ActionBarHelper.prepareLayout(this, this.getSupportActionBar(), R.layout.actionbar_allitems, ActionBarHelper.FAVOURITES_ACTIVE);
	}
	
	/**
	 * Guard against overlapping loads. onPreExecute sets it and onPostExecute clears it, both on
	 * the UI thread, so at most one FavouritesListLoader runs at a time from this activity.
	 */
	boolean favouritesListLoaderActive = false;
	/**
	 * Public entry point that starts a reload unless one is already running. A second call made
	 * while a load is in progress is dropped, not queued.
	 */
	public void requestRefreshData(){
		if(!favouritesListLoaderActive)
			new FavouritesListLoader(this).execute();
	}
	
    /**
     * The action bar is prepared before the content view is set. The views are looked up only
     * after the session check passes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setContentView(R.layout.activity_favourites);
        // An early return leaves every adapter and view field null. onResume runs the same check
        // again before it touches the adapters.
        if(CurrentSession.checkIfNeedToClose(this))
        	return;
        
        // Section containers are looked up first so that onPostExecute can toggle their visibility
        // later.
        myRequestsLayout = (RelativeLayout) findViewById(R.id.myRequestslayout);
        favsLayout = (RelativeLayout) findViewById(R.id.friendsLayout);
        forMeRequestsLayout = (RelativeLayout) findViewById(R.id.forMeRequestsLayout);
        deniedRequestsLayout = (RelativeLayout) findViewById(R.id.deniedRequestslayout);
        myBlockedLayout = (RelativeLayout) findViewById(R.id.myBlockedlayout);
        meBlockedLayout = (RelativeLayout) findViewById(R.id.meBlockedlayout);
        
        // Every section follows the same steps: create the adapter, find the header TextView and
        // the list, attach the adapter, and usually add a click listener.
        myRequestsAdapter = new ListAdapter(this, R.layout.list_item_myrequests);
        myRequestsTextView = (TextView) findViewById(R.id.myRequestsTextView);
		myRequestsListview = (FullHeightListView) findViewById(R.id.myRequestsListView);
		myRequestsListview.setAdapter(myRequestsAdapter);
		// Opens the profile of the tapped user. The user and distance are taken at the same
		// position in the paired lists, and the child is started for a result so that its close
		// request reaches onActivityResult.
		myRequestsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent launchIntent = new Intent(FavouritesActivity.this, UserViewActivity.class);
				launchIntent.putExtra("userObject", myRequestsListData.get(position));
				launchIntent.putExtra("distance", myRequestsDistancesData.get(position));
				startActivityForResult(launchIntent, USERVIEW_ACTIVITY_REQUEST);
			}
		});
		
		favsadapter = new ListAdapter(this, R.layout.list_item);
		favouritesTextView = (TextView) findViewById(R.id.favouritesTextView);
		favsListview = (FullHeightListView) findViewById(R.id.favouritesListView);
		favsListview.setAdapter(favsadapter);
		favsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent launchIntent = new Intent(FavouritesActivity.this, UserViewActivity.class);
				launchIntent.putExtra("userObject", favslistData.get(position));
				launchIntent.putExtra("distance", favsdistancesData.get(position));
				startActivityForResult(launchIntent, USERVIEW_ACTIVITY_REQUEST);
			}
		});
		
		// forMeRequests and deniedRequests use dedicated adapter classes built from this activity,
		// not a row layout id like ListAdapter.
		forMeRequestsAdapter = new MyRequestsListAdapter(this);
		forMeRequestsTextView = (TextView) findViewById(R.id.forMeRequestsTextView);
		forMeRequestsListview = (FullHeightListView) findViewById(R.id.forMeRequestListView);
		forMeRequestsListview.setAdapter(forMeRequestsAdapter);
		forMeRequestsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent launchIntent = new Intent(FavouritesActivity.this, UserViewActivity.class);
				launchIntent.putExtra("userObject", forMeRequestsListData.get(position));
				launchIntent.putExtra("distance", forMeRequestsDistancesData.get(position));
				startActivityForResult(launchIntent, USERVIEW_ACTIVITY_REQUEST);
			}
		});
		
		deniedRequestsAdapter = new DeniedRequestsListAdapter(this);
		deniedRequestsTextView = (TextView) findViewById(R.id.deniedRequestsTextView);
		deniedRequestsListview = (FullHeightListView) findViewById(R.id.deniedRequestsListView);
		deniedRequestsListview.setAdapter(deniedRequestsAdapter);
		// Lets focusable widgets inside a denied-request row take focus and clicks of their own,
		// while the row as a whole still opens the profile.
		deniedRequestsListview.setItemsCanFocus(true);
		deniedRequestsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent launchIntent = new Intent(FavouritesActivity.this, UserViewActivity.class);
				launchIntent.putExtra("userObject", deniedRequestsListData.get(position));
				launchIntent.putExtra("distance", deniedRequestsDistancesData.get(position));
				startActivityForResult(launchIntent, USERVIEW_ACTIVITY_REQUEST);
			}
		});
		
		
		// The blocked section has no item click listener, so tapping its rows does not open
		// UserViewActivity from here.
		myBlockedAdapter = new MyBlockedListAdapter(this);
		myBlockedTextView = (TextView) findViewById(R.id.myBlockedTextView);
		myBlockedListview = (FullHeightListView) findViewById(R.id.myBlockedListView);
		myBlockedListview.setAdapter(myBlockedAdapter);
		
		// meBlocked uses the plain ListAdapter with its own row layout and opens the profile the
		// same way as the other sections.
		meBlockedAdapter = new ListAdapter(this, R.layout.list_item_me_blocked);
		meBlockedTextView = (TextView) findViewById(R.id.meBlockedTextView);
		meBlockedListview = (FullHeightListView) findViewById(R.id.meBlockedListView);
		meBlockedListview.setAdapter(meBlockedAdapter);
		meBlockedListview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent launchIntent = new Intent(FavouritesActivity.this, UserViewActivity.class);
				launchIntent.putExtra("userObject", meBlockedListData.get(position));
				launchIntent.putExtra("distance", meBlockedDistancesData.get(position));
				startActivityForResult(launchIntent, USERVIEW_ACTIVITY_REQUEST);
			}
		});
		
    }
    
    
    /**
     * Both request codes are handled the same way. When the child returns RESULT_OK with a true
     * requestClose extra, this activity finishes too, so a close can pass back through the whole
     * stack. Any other result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (requestCode == MAP_ACTIVITY_REQUEST)
    	{ 
    		if (resultCode == RESULT_OK)
    		{
    			// getBoolean returns false when the key is missing, so a RESULT_OK without
    			// requestClose keeps this screen open.
    			boolean close = data.getExtras().getBoolean("requestClose");
    			if(close)
    				finish();
    		}
    	}else 
    		if (requestCode == USERVIEW_ACTIVITY_REQUEST)
		{ 
    		if (resultCode == RESULT_OK)
    		{
    			boolean close = data.getExtras().getBoolean("requestClose");
    			if(close)
    				finish();
    		}
		}
    }
    
    /**
     * Focus changes arrive after layout, so this scrolls the whole page to the top once the lists
     * have been sized.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    	if(needsRescroll){
    		// The root view with id mainlayout is a ScrollView. The FullHeightListView sections
    		// sit inside it, and it does all the scrolling.
    		ScrollView sv = (ScrollView) findViewById(R.id.mainlayout);
	    	sv.scrollTo(0,0);
    	}
        
    }
    
    /**
     * A reload runs on every resume, including the first one after onCreate and each return from
     * UserViewActivity, so changes made on the profile screen show up here.
     */
    @Override
	protected void onResume() {
		super.onResume();
		
		if(CurrentSession.checkIfNeedToClose(this))
        	return;
		
		// With no network the adapters keep whatever they last displayed and no loader starts.
		if(!NetworkChecker.checkNetworkAvailability(this))
			return;
		
		// Every section is emptied before the reload, so the old rows are not shown under the
		// progress dialog.
		myRequestsAdapter.setList(new ArrayList<User>(), new ArrayList<Float>());
		favsadapter.setList(new ArrayList<User>(), new ArrayList<Float>());
		forMeRequestsAdapter.setList(new ArrayList<User>(), new ArrayList<Float>());
		deniedRequestsAdapter.setList(new ArrayList<User>(), new ArrayList<Float>());
		myBlockedAdapter.setList(new ArrayList<User>(), new ArrayList<Float>());
		meBlockedAdapter.setList(new ArrayList<User>(), new ArrayList<Float>());
		// This repeats requestRefreshData's guard, so a resume during a running load starts no
		// second task.
		if(!favouritesListLoaderActive)
			new FavouritesListLoader(this).execute();
	}
    
    /**
     * A background task that fetches and parses the lists. onPreExecute and onPostExecute run on
     * the UI thread, and doInBackground runs off it. The result comes back through the shared list
     * fields and the error flag, not through the task's return value.
     */
    private class FavouritesListLoader  extends AsyncTask<String, Void, Boolean> {
        public ProgressDialog dialog;
	    private Context context;
	    /**
	     * Starts as true and becomes false only after all six arrays parse. A non-200 status or
	     * any exception therefore leaves it true, and onPostExecute then shows the connection
	     * error toast.
	     */
	    private boolean error = true;
	    
	    public FavouritesListLoader(Context context){
	    	dialog = new ProgressDialog(context);
	    	this.context = context;
	    }
	    
	    /**
	     * The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it. The
	     * active flag is set here on the UI thread before doInBackground starts.
	     */
	    protected void onPreExecute() {
	    	dialog.setMessage(context.getResources().getString(R.string.loading));
	        dialog.setCancelable(false);
	        dialog.show();
	        favouritesListLoaderActive = true;
	    }

		/**
		 * Always returns null. onPostExecute ignores its Boolean argument and reads the error
		 * field instead.
		 */
		@Override
		protected Boolean doInBackground(String... params){
			try {
				boolean hasLocation;
				// A location counts as known only when both coordinates are non-zero. For example,
				// latitude 0 with longitude 12.5 gives hasLocation false, and every distance is
				// then recorded as -1f.
				if(CurrentSession.getSession(context).lastLatitude != 0 &&
						CurrentSession.getSession(context).lastLongitude != 0)
					hasLocation = true;
				else
					hasLocation = false;
				// The request is a form-encoded POST of id, nickname, latitude and longitude. The
				// coordinates are sent even when hasLocation is false.
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(Config.getfavouriteslisturl);
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		        
		        nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(CurrentSession.currentSession.id)));
		        nameValuePairs.add(new BasicNameValuePair("nickname", CurrentSession.currentSession.nickname));
		        nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(CurrentSession.getSession(context).lastLatitude)));
		    	nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(CurrentSession.getSession(context).lastLongitude)));
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		        HttpResponse httpresponse = httpclient.execute(httppost);
		        // Any status other than 200 skips parsing. The lists keep their previous contents,
		        // error stays true, and onPostExecute shows the toast alongside the old data.
		        if(httpresponse.getStatusLine().getStatusCode() == 200){
		        	ByteArrayOutputStream out = new ByteArrayOutputStream();
		        	httpresponse.getEntity().writeTo(out);
		        	out.close();
		        	// The lists are cleared only after a 200 reply has been fully read. If parsing
		        	// then throws partway, the lists hold only the entries added before the
		        	// exception, and those are what gets displayed.
		        	myRequestsListData.clear();
		        	myRequestsDistancesData.clear();
		        	favslistData.clear();
		        	favsdistancesData.clear();
		        	forMeRequestsListData.clear();
		        	forMeRequestsDistancesData.clear();
		        	deniedRequestsListData.clear();
		        	deniedRequestsDistancesData.clear();
		        	myBlockedListData.clear();
		        	myBlockedDistancesData.clear();
		        	meBlockedListData.clear();
		        	meBlockedDistancesData.clear();
		        	// ByteArrayOutputStream.toString decodes the body with the platform default
		        	// charset.
		        	String responseText = out.toString();
		        	JSONObject mainObject = new JSONObject(responseText);
		        	// getJSONArray throws if a key is missing. All six keys must therefore be
		        	// present, even if their arrays are empty, or the whole load counts as an
		        	// error.
		        	JSONArray myRequestsArray = mainObject.getJSONArray("myRequests");
		        	for(int i = 0; i < myRequestsArray.length(); i++){
		        		JSONObject json = myRequestsArray.getJSONObject(i);
		        		// The facebook, status and aboutme fields arrive URL-encoded and are
		        		// decoded as UTF-8, so a plus sign becomes a space. lastLocUpdateTime must
		        		// match yyyy-MM-dd HH:mm:ss, otherwise parse throws and the load fails.
		        		User user = new User(json.getInt("id"),
		        				json.getString("nickname"),
			        			json.getString("pictureurl"),
			        			json.getString("email"),
			        			json.getString("phone"),
			        			URLDecoder.decode(json.getString("facebook"), "UTF-8"),
			        			URLDecoder.decode(json.getString("status"), "UTF-8"),
			        			URLDecoder.decode(json.getString("aboutme"), "UTF-8"),
			        			json.getBoolean("infoVisibleToAll"),
			        			json.getString("images"),
			        			(float)json.getDouble("lastLatitude"),
			        			(float)json.getDouble("lastLongitude"),
			        			(float)json.getDouble("lastAccuracy"),
			        			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(json.getString("lastLocUpdateTime")),
			        			json.getBoolean("online"));
		        		// An entry is skipped only when both its id and its nickname match the
		        		// current session. If either one differs, the user is kept.
		        		if(CurrentSession.currentSession.id != user.id || !CurrentSession.currentSession.nickname.equals(user.nickname))
		        		{
		        			// Server distances are used only when this device has a location.
		        			// Otherwise -1f fills the slot, and the distance is added before the
		        			// user so that the paired lists stay the same length.
		        			if(hasLocation)
		        				myRequestsDistancesData.add((float)json.getDouble("distance"));
		        			else
		        				myRequestsDistancesData.add(-1f);
			        		myRequestsListData.add(user);
		        		}
		        	}
		        	// The favourites, forMeRequests, deniedRequests, blocked and meBlocked arrays
		        	// are parsed exactly like myRequests, each into its own pair of lists.
		        	JSONArray favsarray = mainObject.getJSONArray("favourites");
		        	for(int i = 0; i < favsarray.length(); i++){
		        		JSONObject json = favsarray.getJSONObject(i);
		        		User user = new User(json.getInt("id"),
		        				json.getString("nickname"),
			        			json.getString("pictureurl"),
			        			json.getString("email"),
			        			json.getString("phone"),
			        			URLDecoder.decode(json.getString("facebook"), "UTF-8"),
			        			URLDecoder.decode(json.getString("status"), "UTF-8"),
			        			URLDecoder.decode(json.getString("aboutme"), "UTF-8"),
			        			json.getBoolean("infoVisibleToAll"),
			        			json.getString("images"),
			        			(float)json.getDouble("lastLatitude"),
			        			(float)json.getDouble("lastLongitude"),
			        			(float)json.getDouble("lastAccuracy"),
			        			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(json.getString("lastLocUpdateTime")),
			        			json.getBoolean("online"));
		        		if(CurrentSession.currentSession.id != user.id || !CurrentSession.currentSession.nickname.equals(user.nickname))
		        		{
		        			if(hasLocation)
		        				favsdistancesData.add((float)json.getDouble("distance"));
		        			else
		        				favsdistancesData.add(-1f);
			        		favslistData.add(user);
		        		}
		        	}
		        	JSONArray forMeRequestsArray = mainObject.getJSONArray("forMeRequests");
		        	for(int i = 0; i < forMeRequestsArray.length(); i++){
		        		JSONObject json = forMeRequestsArray.getJSONObject(i);
		        		User user = new User(json.getInt("id"),
		        				json.getString("nickname"),
			        			json.getString("pictureurl"),
			        			json.getString("email"),
			        			json.getString("phone"),
			        			URLDecoder.decode(json.getString("facebook"), "UTF-8"),
			        			URLDecoder.decode(json.getString("status"), "UTF-8"),
			        			URLDecoder.decode(json.getString("aboutme"), "UTF-8"),
			        			json.getBoolean("infoVisibleToAll"),
			        			json.getString("images"),
			        			(float)json.getDouble("lastLatitude"),
			        			(float)json.getDouble("lastLongitude"),
			        			(float)json.getDouble("lastAccuracy"),
			        			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(json.getString("lastLocUpdateTime")),
			        			json.getBoolean("online"));
		        		if(CurrentSession.currentSession.id != user.id || !CurrentSession.currentSession.nickname.equals(user.nickname))
		        		{
		        			if(hasLocation)
		        				forMeRequestsDistancesData.add((float)json.getDouble("distance"));
		        			else
		        				forMeRequestsDistancesData.add(-1f);
			        		forMeRequestsListData.add(user);
		        		}
		        	}
		        	
		        	JSONArray deniedRequestsArray = mainObject.getJSONArray("deniedRequests");
		        	for(int i = 0; i < deniedRequestsArray.length(); i++){
		        		JSONObject json = deniedRequestsArray.getJSONObject(i);
		        		User user = new User(json.getInt("id"),
		        				json.getString("nickname"),
			        			json.getString("pictureurl"),
			        			json.getString("email"),
			        			json.getString("phone"),
			        			URLDecoder.decode(json.getString("facebook"), "UTF-8"),
			        			URLDecoder.decode(json.getString("status"), "UTF-8"),
			        			URLDecoder.decode(json.getString("aboutme"), "UTF-8"),
			        			json.getBoolean("infoVisibleToAll"),
			        			json.getString("images"),
			        			(float)json.getDouble("lastLatitude"),
			        			(float)json.getDouble("lastLongitude"),
			        			(float)json.getDouble("lastAccuracy"),
			        			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(json.getString("lastLocUpdateTime")),
			        			json.getBoolean("online"));
		        		if(CurrentSession.currentSession.id != user.id || !CurrentSession.currentSession.nickname.equals(user.nickname))
		        		{
		        			if(hasLocation)
		        				deniedRequestsDistancesData.add((float)json.getDouble("distance"));
		        			else
		        				deniedRequestsDistancesData.add(-1f);
			        		deniedRequestsListData.add(user);
		        		}
		        	}
		        	
		        	// The JSON key here is blocked, while the fields use the myBlocked names.
		        	JSONArray myBlockedArray = mainObject.getJSONArray("blocked");
		        	for(int i = 0; i < myBlockedArray.length(); i++){
		        		JSONObject json = myBlockedArray.getJSONObject(i);
		        		User user = new User(json.getInt("id"),
		        				json.getString("nickname"),
			        			json.getString("pictureurl"),
			        			json.getString("email"),
			        			json.getString("phone"),
			        			URLDecoder.decode(json.getString("facebook"), "UTF-8"),
			        			URLDecoder.decode(json.getString("status"), "UTF-8"),
			        			URLDecoder.decode(json.getString("aboutme"), "UTF-8"),
			        			json.getBoolean("infoVisibleToAll"),
			        			json.getString("images"),
			        			(float)json.getDouble("lastLatitude"),
			        			(float)json.getDouble("lastLongitude"),
			        			(float)json.getDouble("lastAccuracy"),
			        			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(json.getString("lastLocUpdateTime")),
			        			json.getBoolean("online"));
		        		if(CurrentSession.currentSession.id != user.id || !CurrentSession.currentSession.nickname.equals(user.nickname))
		        		{
		        			if(hasLocation)
		        				myBlockedDistancesData.add((float)json.getDouble("distance"));
		        			else
		        				myBlockedDistancesData.add(-1f);
			        		myBlockedListData.add(user);
		        		}
		        	}
		        	
		        	JSONArray meBlockedArray = mainObject.getJSONArray("meBlocked");
		        	for(int i = 0; i < meBlockedArray.length(); i++){
		        		JSONObject json = meBlockedArray.getJSONObject(i);
		        		User user = new User(json.getInt("id"),
		        				json.getString("nickname"),
			        			json.getString("pictureurl"),
			        			json.getString("email"),
			        			json.getString("phone"),
			        			URLDecoder.decode(json.getString("facebook"), "UTF-8"),
			        			URLDecoder.decode(json.getString("status"), "UTF-8"),
			        			URLDecoder.decode(json.getString("aboutme"), "UTF-8"),
			        			json.getBoolean("infoVisibleToAll"),
			        			json.getString("images"),
			        			(float)json.getDouble("lastLatitude"),
			        			(float)json.getDouble("lastLongitude"),
			        			(float)json.getDouble("lastAccuracy"),
			        			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(json.getString("lastLocUpdateTime")),
			        			json.getBoolean("online"));
		        		if(CurrentSession.currentSession.id != user.id || !CurrentSession.currentSession.nickname.equals(user.nickname))
		        		{
		        			if(hasLocation)
		        				meBlockedDistancesData.add((float)json.getDouble("distance"));
		        			else
		        				meBlockedDistancesData.add(-1f);
			        		meBlockedListData.add(user);
		        		}
		        	}
		        	// This line is reached only when all six arrays parsed without an exception.
		        	error = false;
		        }
			} catch (Exception e) {
				// Every failure lands here: I/O, JSON, URL decoding and date parsing. The stack
				// trace is printed and error stays true.
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Runs on the UI thread after the background work, whether it succeeded or not, so the
		 * headers and adapters always end up showing the current contents of the lists.
		 */
		protected void onPostExecute(Boolean success) {
			if(error)
				Toast.makeText(context, context.getResources().getString(R.string.connectionError), Toast.LENGTH_LONG).show();
			// Each header shows its label followed by the count in brackets. For example, two
			// pending myRequests entries give the myRequests string followed by " (2)".
			myRequestsTextView.setText(context.getResources().getString(R.string.myRequests) + " (" + myRequestsListData.size() + ")");
			myRequestsAdapter.setList(myRequestsListData, myRequestsDistancesData);
			
			favouritesTextView.setText(context.getResources().getString(R.string.myFriends) + " (" + favslistData.size() + ")");
			favsadapter.setList(favslistData, favsdistancesData);
			
			forMeRequestsTextView.setText(context.getResources().getString(R.string.forMeRequests) + " (" + forMeRequestsListData.size() + ")");
			forMeRequestsAdapter.setList(forMeRequestsListData, forMeRequestsDistancesData);
			
			deniedRequestsTextView.setText(context.getResources().getString(R.string.deniedRequests) + " (" + deniedRequestsListData.size() + ")");
			deniedRequestsAdapter.setList(deniedRequestsListData, deniedRequestsDistancesData);
			
			myBlockedTextView.setText(context.getResources().getString(R.string.myBlocked) + " (" + myBlockedListData.size() + ")");
			myBlockedAdapter.setList(myBlockedListData, myBlockedDistancesData);
			
			meBlockedTextView.setText(context.getResources().getString(R.string.meBlocked) + " (" + meBlockedListData.size() + ")");
			meBlockedAdapter.setList(meBlockedListData, meBlockedDistancesData);
			
			// Sections with no entries are hidden completely. Because of this, a failed load on a
			// fresh resume, which leaves every list empty, shows only the toast.
			if(myRequestsListData.size() == 0)
				myRequestsLayout.setVisibility(View.GONE);
			else
				myRequestsLayout.setVisibility(View.VISIBLE);
			
			if(favslistData.size() == 0)
				favsLayout.setVisibility(View.GONE);
			else
				favsLayout.setVisibility(View.VISIBLE);
			
			if(forMeRequestsListData.size() == 0)
				forMeRequestsLayout.setVisibility(View.GONE);
			else
				forMeRequestsLayout.setVisibility(View.VISIBLE);
			
			if(deniedRequestsListData.size() == 0)
				deniedRequestsLayout.setVisibility(View.GONE);
			else
				deniedRequestsLayout.setVisibility(View.VISIBLE);
			
			if(myBlockedListData.size() == 0)
				myBlockedLayout.setVisibility(View.GONE);
			else
				myBlockedLayout.setVisibility(View.VISIBLE);
			
			if(meBlockedListData.size() == 0)
				meBlockedLayout.setVisibility(View.GONE);
			else
				meBlockedLayout.setVisibility(View.VISIBLE);
			
			// Marks that the page should be scrolled back to the top at the next window focus
			// change, once the refilled lists have changed the content height.
			needsRescroll = true;
			// Cleared before the dialog is dismissed, so a later requestRefreshData or onResume
			// can start a new load.
			favouritesListLoaderActive = false;
			
			// Dismissing can throw if the activity's window is already gone, for example after the
			// activity has finished. The exception is caught and logged so that it does not crash
			// the app.
			try{
				if (dialog.isShowing()) {
		            dialog.dismiss();
		        }
			} catch(Exception e) {
			    Log.w("DialogDismiss", "Dialog.dismiss() crashed");
			}
		}
	
	}


}
