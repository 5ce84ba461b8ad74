/*
 * Shows another user's profile, which arrives in the launching Intent as a serialized User plus a
 * distance. The screen has a square photo, the nickname and status, an image grid, and three
 * panels (info, messages, map) that buttons switch between while recolouring a divider line.
 * onCreate starts GetFavouriteStatus, and its reply decides which favourite button is visible and
 * whether the info panel or the messages panel opens first. onCreate also starts ViewedProfile to
 * record the visit. Favourite and block actions post form data to Config URLs through AsyncTask
 * subclasses that show a non-cancelable progress dialog and update the outer activity's fields and
 * views on the main thread.
 */
package com.brisalia.ascia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * The inner tasks read and write this activity's fields (user, canSeeInfo, status,
 * savedProfileView and the button views), so they are only started after onCreate has assigned the
 * fields they use.
 */
public class UserViewActivity extends SherlockFragmentActivity {
	
	/**
	 * Deserialized from the "userObject" extra in onCreate; Block keeps its own field of the same
	 * name, which hides this one inside that class.
	 */
	private User user;
	/**
	 * Set by GetFavouriteStatus to the relationship string the server returned: "FAVOURITES",
	 * "REQUESTED" or "NONE".
	 */
	private String status;
	private RelativeLayout messagesLayout;
	private ImageView imageview;
	private RelativeLayout mapLayout;
	private RelativeLayout mainLayout;
	private RelativeLayout infoLayout;
	private EditText messageEditText;
	private ImageButton addFavouriteImageButton;
	private ImageButton requestedFavouriteImageButton;
	private ImageButton removeFavouriteImageButton;
	private CustomHeightGridView imagesGridView;
	/**
	 * Decided in GetFavouriteStatus.onPostExecute; when true the info panel is the home panel, and
	 * switching to messages or map also reveals the back button that returns to it.
	 */
	private boolean canSeeInfo=false;
	/**
	 * Becomes true only when a ViewedProfile task completes, whatever the server answered;
	 * onCreate starts that task only while this is false.
	 */
	boolean savedProfileView=false;
	/**
	 * Read from the "distance" extra with Bundle.getFloat, which gives 0 when the key is absent;
	 * onCreate compares it with Config.maxDistance to decide whether the map button stays.
	 */
	private float distance;
	private GoogleMap map;
	/**
	 * Guards initialiseMap so the marker, circle and camera move are added once per activity
	 * instance, even though the method runs on every map-button press and on every resume while
	 * the map is visible.
	 */
	private boolean markerCreated=false;
	private View coloredLine;
	/**
	 * Set at the end of onCreate so that the first onWindowFocusChanged scrolls the page to the
	 * top once and then clears it.
	 */
	boolean needsRescroll=false;
	
	/**
	 * Installs the shared action bar layout through ActionBarHelper; onCreate calls it before
	 * setContentView.
	 */
	private void setupActionBar() {

	    // Add Action Bar - Native on Android 3.0+ and ActionBar compatibilty library on Android 2.3
	    ActionBarHelper.prepareLayout(this,
	                                 getSupportActionBar(),
	                                 R.layout.actionbar_allitems,
	                                 ActionBarHelper.NONE_ACTIVE);
	    

	}
	

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setupActionBar();
        
        setContentView(R.layout.activity_user_view);
        
        // When the session check says the activity must close, onCreate returns before any view
        // field is assigned; onResume repeats the same check before it reads mapLayout.
        if (CurrentSession.checkIfNeedToClose(UserViewActivity.this)){
			return;
		}
        

        mainLayout = (RelativeLayout) findViewById(R.id.mainlayout);

        
        // The caller must supply the "userObject" extra (a serializable User) and normally
        // "distance"; without extras getExtras returns null and the next line fails.
        Bundle data=getIntent().getExtras();
		user=(User) data.getSerializable("userObject");
		distance=data.getFloat("distance");
        
		final Context activity=this;
		final ImageButton backImageButton=(ImageButton) findViewById(R.id.backImageButton);
		
		// user.images must hold a JSON array of image URL strings, e.g. ["a.jpg","b.jpg"] gives
		// two grid cells. Any parse error is printed and leaves the grid with no adapter or click
		// listener, while the rest of onCreate still runs.
		try{
			imagesGridView=(CustomHeightGridView) findViewById(R.id.imagesGridView);
			imagesGridView.setHeightDp(120);
			
			final ArrayList<String> listData = new ArrayList<String>();
			
			JSONArray array=new JSONArray(user.images);
			for (int i = 0; i < array.length(); i++) {
				listData.add(array.getString(i));
			}
			
			imagesGridView.setAdapter(new ImagesGridAdapter(this, listData));
			
			// Passes the whole URL list and the tapped index to ImagePreviewActivity; listData is
			// final so the anonymous listener can capture it.
			imagesGridView.setOnItemClickListener(new OnItemClickListener() {

	            @Override
	            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			        Intent i = new Intent(activity, ImagePreviewActivity.class);
			        i.putExtra("imageUrls", listData);
			        i.putExtra("current", position);
			    	startActivity(i);
	            }
	        });
		}catch(Exception e){
			e.printStackTrace();
		}
		
		infoLayout = (RelativeLayout) findViewById(R.id.infoLayout);
		

		imageview = (ImageView) findViewById(R.id.imageview);
		// Makes the main photo a square whose side is the screen width in pixels, e.g. 1080 px
		// wide gives 1080×1080. FIT_XY then stretches the image to fill that square whatever its
		// aspect ratio.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int screenwidth=displaymetrics.widthPixels;
		FrameLayout.LayoutParams picparams = (FrameLayout.LayoutParams) imageview.getLayoutParams();
		picparams.width = screenwidth;
		picparams.height = screenwidth;
		
		imageview.setLayoutParams(picparams);
		imageview.setScaleType(ScaleType.FIT_XY);
		
		
		
		ImgLoader.getInstance(this).displayImage(user.pictureurl, imageview, ImgLoader.options);
		
		TextView nicknameTextView = (TextView) findViewById(R.id.nicknameTextView);
		nicknameTextView.setText(user.nickname);

		TextView statusTextView = (TextView) findViewById(R.id.statusTextView);
		statusTextView.setText(user.status);
		
		final ScrollView mainScrollView=(ScrollView) findViewById(R.id.mainscrollview);
		ImageView transparentImageView=(ImageView) findViewById(R.id.transparent_image);
		
		// Keeps the scroll view from taking touch gestures meant for the map
		transparentImageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				// DOWN and MOVE return false so the event is not consumed here and reaches the
				// map, while the ScrollView is told not to intercept. UP re-enables interception
				// and, like any other action, returns true.
				int action = event.getAction();
		        switch (action) 
		        {
		            case MotionEvent.ACTION_DOWN:
		                mainScrollView.requestDisallowInterceptTouchEvent(true);
		                break;
		            case MotionEvent.ACTION_UP:
		                // Let the scroll view intercept touches again
		                mainScrollView.requestDisallowInterceptTouchEvent(false);
		                handled = true;
		                break;
		            case MotionEvent.ACTION_MOVE:
		                mainScrollView.requestDisallowInterceptTouchEvent(true);
		                break;
		            default:
		                handled = true;
		                break; 
		       }
		       return handled;
				
			}
		});
		
		messagesLayout = (RelativeLayout) findViewById(R.id.messagesLayout);
		mapLayout = (RelativeLayout) findViewById(R.id.mapLayout);
		coloredLine=findViewById(R.id.coloredLine);
		
		ImageButton messagesImageButton = (ImageButton) findViewById(R.id.messagesImageButton);
		
		messagesImageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Hides the other panels and shows messages. The back button appears only when
				// canSeeInfo is true, because otherwise there is no info panel to return to.
				mapLayout.setVisibility(View.INVISIBLE);
				infoLayout.setVisibility(View.INVISIBLE);
				messagesLayout.setVisibility(View.VISIBLE);
				
				coloredLine.setBackgroundResource(R.color.messagesColor);
				
				if(canSeeInfo){
					backImageButton.setVisibility(View.VISIBLE);
				}
				
			}
		});
		
		addFavouriteImageButton = (ImageButton) findViewById(R.id.addFavouriteImageButton);
		requestedFavouriteImageButton = (ImageButton) findViewById(R.id.requestedFavouriteImageButton);
		removeFavouriteImageButton = (ImageButton) findViewById(R.id.removeFavouriteImageButton);
		
		// Runs before the listeners below are attached, but its onPostExecute is posted to the
		// main thread, so it cannot run until onCreate has finished assigning them.
		new GetFavouriteStatus(this, user.nickname).execute();
		
		
		
		addFavouriteImageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The add request is sent only when NetworkChecker reports a connection; otherwise
				// the tap does nothing here.
				if (NetworkChecker.checkNetworkAvailability(activity)){
					
					new FavouriteChange(activity, "addRequest").execute();
					
				}
			}
		});
		
		requestedFavouriteImageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Asks for confirmation before cancelling a pending request; the "no" button has a
				// null listener, so it only dismisses the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				builder.setMessage(activity.getResources().getString(R.string.cancelFriendRequest));

				builder.setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (NetworkChecker.checkNetworkAvailability(activity)){
							
							new FavouriteChange(activity, "removeRequest").execute();
							
						}
					}
				});

				builder.setNegativeButton(activity.getResources().getString(R.string.no), null);

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		
		removeFavouriteImageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Removing an existing favourite follows the same confirm-then-post pattern, with
				// state "removeFavourite".
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				builder.setMessage(activity.getResources().getString(R.string.removeFriend));

				builder.setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (NetworkChecker.checkNetworkAvailability(activity)){
							
							new FavouriteChange(activity, "removeFavourite").execute();
							
						}
					}
				});

				builder.setNegativeButton(activity.getResources().getString(R.string.no), null);

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		
		ImageButton mapImageButton = (ImageButton) findViewById(R.id.mapImageButton);
		
		// Hides the map button when the user is offline or farther than Config.maxDistance, then
		// pins all three favourite buttons to the parent's right edge to fill the freed spot. A
		// missing distance extra reads as 0, so only the online flag can hide the map then.
		if(distance>Config.maxDistance || !user.online){
			mapImageButton.setVisibility(View.GONE);
			LayoutParams params=(LayoutParams) addFavouriteImageButton.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			addFavouriteImageButton.setLayoutParams(params);
			
			params=(LayoutParams) requestedFavouriteImageButton.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			requestedFavouriteImageButton.setLayoutParams(params);
			
			params=(LayoutParams) removeFavouriteImageButton.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			removeFavouriteImageButton.setLayoutParams(params);
		}
		
		mapImageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				messagesLayout.setVisibility(View.INVISIBLE);
				infoLayout.setVisibility(View.INVISIBLE);
				mapLayout.setVisibility(View.VISIBLE);
				
				// The map layout is made visible before initialiseMap runs, which matches the
				// visibility test in onResume.
				initialiseMap();
				
				coloredLine.setBackgroundResource(R.color.mapButtonColor);
				
				if(canSeeInfo){
					backImageButton.setVisibility(View.VISIBLE);
				}
			}
		});
		
		
		ImageButton sendButton = (ImageButton) findViewById(R.id.sendImageButton);
		
		sendButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (NetworkChecker.checkNetworkAvailability(activity)){
					// Sends from the session nickname to this user with the current text. The
					// field is cleared right after execute, whatever the send outcome turns out to
					// be.
					MessageSender.SendMessage message=new MessageSender.SendMessage(activity, CurrentSession.currentSession.nickname, user.nickname, messageEditText.getText().toString());
					message.execute();
					
					messageEditText.setText("");
				}
			}
		});
		
		// Assigned after the send listener is created; this works because the listener reads the
		// field only at click time.
		messageEditText = (EditText) findViewById(R.id.messageEditText);
		
		backImageButton.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
				
				messagesLayout.setVisibility(View.INVISIBLE);
				mapLayout.setVisibility(View.INVISIBLE);
				backImageButton.setVisibility(View.INVISIBLE);
				infoLayout.setVisibility(View.VISIBLE);

				// Resets the divider to the background colour, since no panel button is active
				// once the info panel is back.
				coloredLine.setBackgroundColor(getResources().getColor(R.color.bgcolor));

			}
		});
		
		ImageButton blockImageButton = (ImageButton) findViewById(R.id.blockImageButton);
		
		blockImageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (NetworkChecker.checkNetworkAvailability(activity)){
					
					// Blocking is posted only with a connection available; a successful Block
					// closes this activity.
					new Block(activity, user).execute();
					
				}
			}
		});
		
		// Set here, after the layout is built, so the scroll reset happens on the first focus
		// change.
		needsRescroll=true;
		
		// Skips recording a view of the session user's own profile, and skips it again once a view
		// has been saved.
		if(!savedProfileView && !user.nickname.equals(CurrentSession.currentSession.nickname)){
			new ViewedProfile(this).execute();
		}

        
    }
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    if (CurrentSession.checkIfNeedToClose(UserViewActivity.this)){
			return;
		}
	    
	    // mapLayout is INVISIBLE until the map button is pressed, so this only re-runs
	    // initialiseMap when the map panel was open; markerCreated prevents duplicate markers.
	    if(mapLayout.getVisibility()==View.VISIBLE){
			initialiseMap();
	    }
	}
	
	
	/**
	 * Fetches the GoogleMap from the fragment lazily. When getMap returns null a toast is shown
	 * and map stays null, so the next call tries again.
	 */
	void initialiseMap(){
		if (map == null) {
	        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapsfragment)).getMap();
	        if (map == null) {
	            Toast.makeText(this, getResources().getString(R.string.mapError)+"!", Toast.LENGTH_LONG).show();
	        }
	    }
		
		// Draws the marker and the circle only once, and only after a map exists. The circle's
		// radius is user.lastAccuracy in metres, and the camera zooms to level 17 on the last
		// known position.
		if(map!=null && markerCreated==false){
			IconGenerator iconFactory = new IconGenerator(this);
			iconFactory.setStyle(IconGenerator.STYLE_GREEN);
			
			LatLng latlng=new LatLng(user.lastLatitude, user.lastLongitude); 
						
			addIcon(iconFactory, user.nickname+" "+getResources().getString(R.string.isHere), latlng);
			
			map.addCircle(new CircleOptions()
		     .center(latlng)
		     .radius(user.lastAccuracy)
		     .strokeWidth(3)
		     .strokeColor(Color.rgb(102, 153, 0)));
			
			CameraUpdate cameraUpdate=CameraUpdateFactory.newLatLngZoom(latlng, 17);
			map.animateCamera(cameraUpdate);
			
			markerCreated=true;
		}
	}
	
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    
	    // Gives the map panel the height left below the photo and divider, e.g. 1800 - 1080 - 6 =
	    // 714 px. It runs on every focus change, when the view heights are already measured.
	    LayoutParams params = (LayoutParams) mapLayout.getLayoutParams();
	    params.height=mainLayout.getHeight()-imageview.getHeight()-coloredLine.getHeight();
	    mapLayout.setLayoutParams(params);
	    
	    if(needsRescroll){
			ScrollView root=(ScrollView) findViewById(R.id.mainscrollview);
		   	root.scrollTo(0, 0);
		   	needsRescroll=false;
		}
	}
	
	/**
	 * IconGenerator renders the text into a bitmap, and its anchor values are copied to the
	 * marker. Callers must have checked that map is non-null, as initialiseMap does.
	 */
	private Marker addIcon(IconGenerator iconFactory, String text, LatLng position) {
	    MarkerOptions markerOptions = new MarkerOptions().
			icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(text))).
		    position(position).
		    anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

	    return map.addMarker(markerOptions);
	}
	
	/**
	 * Posts the session id and nickname, the target nickname and state "addBlocked" to
	 * Config.changeblockurl. On HTTP 200 it shows a fixed-text toast with the nickname and
	 * finishes the activity.
	 */
	private class Block extends AsyncTask<String, Void, Boolean> {

   		private ProgressDialog dialog;
   		private Context context;
   		/**
   		 * The outcome travels in this field, not in the task's return value; it stays false when
   		 * the request throws, which leads to the connection-error toast.
   		 */
   		private boolean resultSuccess;
   		private User user;

   		public Block(Context context, User user) {
   			this.context = context;
   			this.user=user;
   			dialog = new ProgressDialog(context);
   		}

   		@Override
   		protected void onPreExecute() {
   			this.dialog.setMessage(context.getResources().getString(R.string.loading));
   			dialog.setCancelable(false);
   			dialog.show();
   		}

   		@Override
   		protected Boolean doInBackground(final String... args) {

   			try {
   				HttpClient httpclient = new DefaultHttpClient();
   				HttpPost httppost = new HttpPost(Config.changeblockurl);

   				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

   				nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(CurrentSession.currentSession.id)));
   				nameValuePairs.add(new BasicNameValuePair("nickname", CurrentSession.currentSession.nickname));
   				nameValuePairs.add(new BasicNameValuePair("favNickname",user.nickname));
   				nameValuePairs.add(new BasicNameValuePair("state","addBlocked"));
   				

         		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

   				HttpResponse response = httpclient.execute(httppost);
   				StatusLine statusLine = response.getStatusLine();

   				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

   					// The body is read fully into memory and then dropped, because only the status
   					// code decides success.
   					ByteArrayOutputStream out = new ByteArrayOutputStream();
   					response.getEntity().writeTo(out);
   					out.close();

   					resultSuccess=true;

   				} else {
   					resultSuccess=false;
   				}
   			} catch (Exception e) {
   				e.printStackTrace();
   			}

   			return null;

   		}

   		@Override
   		protected void onPostExecute(final Boolean success) {
   			if (resultSuccess){

   				Toast.makeText(context, user.nickname+" u\u017eblokuotas", Toast.LENGTH_SHORT).show();
   				UserViewActivity.this.finish();

   			}else{
   				Toast.makeText(context, context.getResources().getString(R.string.connectionError)+"!", Toast.LENGTH_SHORT).show();
   			}
   			// Runs after finish() on success. Any exception from dismissing the dialog is caught
   			// and logged instead of propagating.
   			try{
   				if (dialog.isShowing()) {
   					dialog.dismiss();
   				}
   			}catch(Exception e){
   				Log.w("DialogDismiss","Dialog.dismiss() crashed");
   			}
   		}
   	}
	
	/**
	 * state comes from the buttons as "addRequest", "removeRequest" or "removeFavourite" and is
	 * posted with the target nickname to Config.changefavurl; on success the visible favourite
	 * button is swapped to match.
	 */
	private class FavouriteChange extends AsyncTask<String, Void, Boolean> {

   		private ProgressDialog dialog;
   		private Context context;
   		private String state;
   		private boolean resultSuccess;

   		public FavouriteChange(Context context, String state) {
   			this.context = context;
   			this.dialog = new ProgressDialog(context);
   			this.state=state;
   		}

   		@Override
   		protected void onPreExecute() {
   			this.dialog.setMessage(context.getResources().getString(R.string.loading));
   			dialog.setCancelable(false);
   			dialog.show();
   		}

   		@Override
   		protected Boolean doInBackground(final String... args) {

   			try {
   				HttpClient httpclient = new DefaultHttpClient();
   				HttpPost httppost = new HttpPost(Config.changefavurl);

   				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

   				nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(CurrentSession.currentSession.id)));
   				nameValuePairs.add(new BasicNameValuePair("nickname", CurrentSession.currentSession.nickname));
   				nameValuePairs.add(new BasicNameValuePair("favNickname",user.nickname));
   				nameValuePairs.add(new BasicNameValuePair("state", state));

   				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

   				HttpResponse response = httpclient.execute(httppost);
   				StatusLine statusLine = response.getStatusLine();

   				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

   					ByteArrayOutputStream out = new ByteArrayOutputStream();
   					response.getEntity().writeTo(out);
   					out.close();
   					
   					resultSuccess=true;
   				
   				} else {
   					resultSuccess=false;
   				}
   			} catch (Exception e) {
   				e.printStackTrace();
   			}

   			return null;

   		}

   		@Override
   		protected void onPostExecute(final Boolean success) {
   			if (resultSuccess){
   				
   				// "addRequest" leads to the requested button. "removeFavourite" and
   				// "removeRequest" both lead back to the add button. Any other state changes
   				// nothing, and canSeeInfo is never recomputed here.
   				if (state.equals("addRequest")){
   					
   					removeFavouriteImageButton.setVisibility(View.INVISIBLE);
   					addFavouriteImageButton.setVisibility(View.INVISIBLE);
   					requestedFavouriteImageButton.setVisibility(View.VISIBLE);
   					
   					Toast.makeText(context, user.nickname+" "+context.getResources().getString(R.string.friendRequestSent), Toast.LENGTH_SHORT).show();
   					
   				}else if(state.equals("removeFavourite")){
   					
   					removeFavouriteImageButton.setVisibility(View.INVISIBLE);
   					requestedFavouriteImageButton.setVisibility(View.INVISIBLE);
   					addFavouriteImageButton.setVisibility(View.VISIBLE);
   					
   					Toast.makeText(context, user.nickname+" "+context.getResources().getString(R.string.friendRemoved), Toast.LENGTH_SHORT).show();
   					
   					
   				}else if(state.equals("removeRequest")){
   					
   					removeFavouriteImageButton.setVisibility(View.INVISIBLE);
   					requestedFavouriteImageButton.setVisibility(View.INVISIBLE);
   					addFavouriteImageButton.setVisibility(View.VISIBLE);
   					
   					Toast.makeText(context, user.nickname+" "+context.getResources().getString(R.string.friendRequestCanceled), Toast.LENGTH_SHORT).show();
   					
   				}

   			}else{
   				// Shown for a non-200 status and for an exception alike, since both leave
   				// resultSuccess false.
   				Toast.makeText(context, context.getResources().getString(R.string.connectionError)+"!", Toast.LENGTH_SHORT).show();
   			}
   			try{
   				if (dialog.isShowing()) {
   					dialog.dismiss();
   				}
   			}catch(Exception e){
   				Log.w("DialogDismiss","Dialog.dismiss() crashed");
   			}
   		}
	}
	
	
	/**
	 * Asks Config.getfavstatusurl for the relationship between the session user and nickname. It
	 * then chooses the favourite button, whether the info panel is shown, and which panel opens
	 * first.
	 */
	private class GetFavouriteStatus extends AsyncTask<String, Void, Boolean> {

   		private ProgressDialog dialog;
   		private Context context;
   		private String nickname;
   		/**
   		 * Holds the response body on HTTP 200 and the status code as text otherwise, e.g. "500".
   		 * It stays null when the request throws.
   		 */
   		private String result;

   		public GetFavouriteStatus(Context context, String nickname) {
   			this.context = context;
   			this.dialog = new ProgressDialog(context);
   			this.nickname=nickname;
   		}

   		@Override
   		protected void onPreExecute() {
   			this.dialog.setMessage(context.getResources().getString(R.string.loading));
   			dialog.setCancelable(false);
   			dialog.show();
   		}

   		@Override
   		protected Boolean doInBackground(final String... args) {

   			try {
   				HttpClient httpclient = new DefaultHttpClient();
   				HttpPost httppost = new HttpPost(Config.getfavstatusurl);

   				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

   				nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(CurrentSession.currentSession.id)));
   				nameValuePairs.add(new BasicNameValuePair("nickname", CurrentSession.currentSession.nickname));
   				nameValuePairs.add(new BasicNameValuePair("favNickname", nickname));

   				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

   				HttpResponse response = httpclient.execute(httppost);
   				StatusLine statusLine = response.getStatusLine();
   				
   				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

   					ByteArrayOutputStream out = new ByteArrayOutputStream();
   					response.getEntity().writeTo(out);
   					out.close();

   					result=out.toString();

   				} else {
   					result=String.valueOf(statusLine.getStatusCode());
   				}
   			} catch (Exception e) {
   				e.printStackTrace();
   			}

   			return null;

   		}

   		@Override
   		protected void onPostExecute(final Boolean success) {
   			
  			// Constant-first equals copes with a null result. Only "FAVOURITES" grants info
  			// regardless of user.infoVisibleToAll; the other two states follow that flag.
  			if ("FAVOURITES".equals(result)){
  				
  				canSeeInfo=true;
  				status="FAVOURITES";
  				
   				removeFavouriteImageButton.setVisibility(View.VISIBLE);
   				requestedFavouriteImageButton.setVisibility(View.INVISIBLE);
   				addFavouriteImageButton.setVisibility(View.INVISIBLE);
   				
  			}else if ("REQUESTED".equals(result)){
  				
  				canSeeInfo=user.infoVisibleToAll;
  				status="REQUESTED";
  		
   				requestedFavouriteImageButton.setVisibility(View.VISIBLE);
   				removeFavouriteImageButton.setVisibility(View.INVISIBLE);
   				addFavouriteImageButton.setVisibility(View.INVISIBLE);
   				
   				
  			}else if ("NONE".equals(result)){
  				
  				canSeeInfo=user.infoVisibleToAll;
  				status="NONE";
					
   				addFavouriteImageButton.setVisibility(View.VISIBLE);
   				requestedFavouriteImageButton.setVisibility(View.INVISIBLE);
   				removeFavouriteImageButton.setVisibility(View.INVISIBLE);
   				
  			}else{
  				
  				// Unknown replies show the error string with the raw result, e.g. "(500)" or
  				// "(null)", and leave canSeeInfo at its prior value, false on first load.
  				Toast.makeText(context, context.getResources().getString(R.string.error)+" ("+result+")!", Toast.LENGTH_SHORT).show();

  			}
  			
  			// Details count as empty only when facebook, phone and aboutme are all empty strings;
  			// these fields must be non-null for equals to work.
  			boolean infoEmpty=false;
  			
  			if(	user.facebook.equals("") && 
  				user.phone.equals("") && 
  				user.aboutme.equals("")){
  				
  				infoEmpty=true;
  				
  			}
  			
  			// Nothing to show in the info section without details or images
  			try{
	  			// Even a favourite gets no info panel when there are no images and no details. If
	  			// images cannot be parsed, the decision rests on infoEmpty alone.
	  			JSONArray imagesArray=new JSONArray(user.images);
	  			
	  			if(imagesArray.length()==0 && infoEmpty){
	  				
	  				canSeeInfo=false;
					
	  			}
  			}catch(Exception e){
  				if(infoEmpty){
  					canSeeInfo=false;
  				}
  				
  			}
  			
  			// Fills the three detail rows and removes each empty one with GONE so it takes no
  			// space. When all are empty (only images exist), the grid is aligned to the top of the
  			// info layout.
  			if(canSeeInfo){
  				TextView facebookTextView = (TextView) findViewById(R.id.facebookTextView);
  				TextView phoneTextView = (TextView) findViewById(R.id.phoneTextView);
  		    	TextView aboutmeTextView = (TextView) findViewById(R.id.aboutmeTextView);
  		    	
  		    	RelativeLayout facebookLayout = (RelativeLayout) findViewById(R.id.facebookLayout);
  		    	RelativeLayout phoneLayout = (RelativeLayout) findViewById(R.id.phoneLayout);
  		    	RelativeLayout aboutmeLayout = (RelativeLayout) findViewById(R.id.aboutmeLayout);
  		    	
  		    	facebookTextView.setText(user.facebook);
  		    	phoneTextView.setText(user.phone);
  		    	aboutmeTextView.setText(user.aboutme);
  		    	
  		    	if(user.facebook.equals("")){
  		    		facebookLayout.setVisibility(View.GONE);
  		    	}
  		    	
  		    	if(user.phone.equals("")){
  		    		phoneLayout.setVisibility(View.GONE);
  		    	}
  		    	if(user.aboutme.equals("")){
  		    		aboutmeLayout.setVisibility(View.GONE);
  		    	}
  		    	
  		    	if(infoEmpty){
  		    		LayoutParams params = (LayoutParams) imagesGridView.getLayoutParams();
  		    		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
  		    		imagesGridView.setLayoutParams(params);
  		    	}   	

  		    	infoLayout.setVisibility(View.VISIBLE);

  			}else{
  				// Without info, the messages panel becomes the opening view, and the divider takes
  				// the messages colour to match.
  				coloredLine.setBackgroundResource(R.color.messagesColor);
  				messagesLayout.setVisibility(View.VISIBLE);
  			}
  			// The dialog is dismissed on every outcome, including unknown replies.
  			try{
   				if (dialog.isShowing()) {
   					dialog.dismiss();
   				}
   			}catch(Exception e){
   				Log.w("DialogDismiss","Dialog.dismiss() crashed");
   			}
   		}
	}
	/**
	 * Posts the viewer ("who") and the viewed profile ("whose") to Config.viewedprofileurl. The
	 * response body is read and ignored.
	 */
	private class ViewedProfile extends AsyncTask<String, Void, Boolean> {

   		private ProgressDialog dialog;
   		private Context context;
   		

   		public ViewedProfile(Context context) {
   			this.context = context;
   			this.dialog = new ProgressDialog(context);
   		}

   		@Override
   		protected void onPreExecute() {
   			this.dialog.setMessage(context.getResources().getString(R.string.loading));
   			dialog.setCancelable(false);
   			dialog.show();
   		}

   		@Override
   		protected Boolean doInBackground(final String... args) {

   			try {
   				HttpClient httpclient = new DefaultHttpClient();
   				HttpPost httppost = new HttpPost(Config.viewedprofileurl);

   				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

   				nameValuePairs.add(new BasicNameValuePair("who", CurrentSession.currentSession.nickname));
   				nameValuePairs.add(new BasicNameValuePair("whose", user.nickname));

   				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

   				HttpResponse response = httpclient.execute(httppost);
   				StatusLine statusLine = response.getStatusLine();
   				
   				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

   					ByteArrayOutputStream out = new ByteArrayOutputStream();
   					response.getEntity().writeTo(out);
   					out.close();
   					

   				}
   			} catch (Exception e) {
   				e.printStackTrace();
   			}

   			return null;

   		}

   		@Override
   		protected void onPostExecute(final Boolean success) {
   			// Set whatever the request outcome was, including failures, so onCreate does not start
   			// another ViewedProfile task while this flag holds.
   			savedProfileView=true;
  			try{
  				if (dialog.isShowing()) {
  					dialog.dismiss();
  				}
  			}catch(Exception e){
  				Log.w("DialogDismiss","Dialog.dismiss() crashed");
   			}
   		}
	}
}
