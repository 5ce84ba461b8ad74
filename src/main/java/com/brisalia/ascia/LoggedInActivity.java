/*
 * Shows the signed-in user's home screen: a square profile picture, the nickname, an editable
 * status, and tiles that open the people, messages, favourites, met-users, profile-views and
 * change-info screens. onCreate and onResume both send the user back to MainActivity when
 * CurrentSession has no session or nickname; otherwise onResume refreshes the counters through
 * GetCounts. A picture change runs pick, then crop in onActivityResult, then UpdatePicture, and a
 * status edit goes through a dialog and UpdateStatus. Each AsyncTask posts a form to a Config URL
 * on a background thread and applies the reply on the UI thread, sharing this activity's views and
 * the static CurrentSession state.
 */
package com.brisalia.ascia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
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
import org.json.JSONObject;

public class LoggedInActivity extends SherlockActivity
{
	/**
	 * Request code sent with the gallery pick intent; onActivityResult matches it and starts
	 * cropping.
	 */
	private static final int SELECT_PICTURE = 1;
	/**
	 * Request code for the crop step; a matching OK result triggers the upload.
	 */
	private static final int CROP_PICTURE = 2;
	
	private RelativeLayout peopleLayout;
	private TextView      peopleCountTextView;
	private RelativeLayout messagesLayout;
	private TextView      messagesCountTextView;
	private RelativeLayout friendsLayout;
	private TextView      friendsCountTextView;
	private RelativeLayout metPeopleLayout;
	private RelativeLayout profileViewsLayout;
	
	private ImageView pictureImageView;
	private TextView  statusTextView;
	
	/**
	 * Stops count refreshes from overlapping. GetCounts.onPreExecute sets it and onPostExecute
	 * clears it, both on the UI thread, so onResume does not start a second task while one is
	 * still running.
	 */
	boolean getCountsActive = false;
	
	private void setupActionBar()
	{
		ActionBarHelper.prepareLayout(this, getSupportActionBar(), R.layout.actionbar_optionsonly, ActionBarHelper.NONE_ACTIVE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setupActionBar();
		setContentView(R.layout.activity_logged_in);
		
		// Cleared here and again in onResume, so the shared ActionBarHelper flag is false whenever
		// this screen is created or shown.
		ActionBarHelper.goingToMain = false;
		
		// After registration the change-info screen opens at most once per session; the static
		// flag stops a recreated activity from opening it again.
		if(!CurrentSession.showedChangeInfoActivity)
		{
			Bundle extras = getIntent().getExtras();
			if(extras != null)
			{
				boolean justRegistered = extras.getBoolean("justRegistered");
				if(justRegistered)
				{
					Intent intent = new Intent(LoggedInActivity.this, ChangeInfoActivity.class);
					LoggedInActivity.this.startActivity(intent);
					CurrentSession.showedChangeInfoActivity = true;
				}
			}
		}
		
		// Without a session or nickname the code below would dereference null, so the screen hands
		// over to MainActivity and finishes instead of building its views.
		if((CurrentSession.currentSession == null) || (CurrentSession.currentSession.nickname == null))
		{
			Intent intent = new Intent(LoggedInActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
		else
		{
			// Sends the device's push registration id on every creation; the task has no UI and
			// ignores the reply.
			new SetGCMRegid(LoggedInActivity.this, GCMHelper.getRegid(LoggedInActivity.this)).execute();
			
			TextView nicknameTextView  = (TextView)findViewById(R.id.nicknameTextView);
			Log.d("DEBUG", (nicknameTextView  == null ? "null" : "not null") + ";" + (CurrentSession.currentSession.nickname  == null ? "null" : "not null"));
			nicknameTextView .setText(CurrentSession.currentSession.nickname);
			
			pictureImageView = (ImageView)findViewById(R.id.pictureImageView);
			// Makes the picture view a square as wide as the screen, e.g. a 720-pixel-wide display
			// gives a 720x720 view; FIT_XY then stretches the image to fill it.
			DisplayMetrics dm = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(dm);
		    int width = dm.widthPixels;
		    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)pictureImageView.getLayoutParams();
		    params.width = width;
		    params.height = width;
		    pictureImageView.setLayoutParams(params);
		    
		    pictureImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		    ImgLoader.getInstance(this).displayImage(CurrentSession.currentSession.pictureurl, pictureImageView, ImgLoader.options);
		    
		    // Kept as a Context so the anonymous listeners below can reach resources, preferences
		    // and dialogs.
		    final Context activity = this;
		    pictureImageView.setOnLongClickListener(new OnLongClickListener(){
				@Override
				public boolean onLongClick(View v)
				{
					// Returning false when offline leaves the long click unconsumed; the picker
					// opens only when a network is available.
					boolean normalUsage = false;
					if(NetworkChecker.checkNetworkAvailability(activity))
					{
						normalUsage = true;
						// Clears the hint flag both in memory and in the private preferences, so
						// it stays off after a restart; commit writes synchronously.
						if(CurrentSession.needsProfilePicHint)
						{
							SharedPreferences.Editor editor = activity.getSharedPreferences(CurrentSession.PREFS_NAME, Context.MODE_PRIVATE).edit();
							CurrentSession.needsProfilePicHint = false;
							editor.putBoolean("needsProfilePicHint", false);
							editor.commit();
						}
						
						// Opens any image picker; the chosen Uri comes back to onActivityResult
						// under SELECT_PICTURE.
						Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
						photoPickerIntent.setType("image/*");
						startActivityForResult(photoPickerIntent, SELECT_PICTURE);
					}
					return normalUsage;
				}
		    });
			
			// Each tile below only launches its screen; GetCounts fills the counts shown on them.
			peopleLayout = (RelativeLayout)findViewById(R.id.peopleLayout);
			peopleLayout.setOnClickListener((new View.OnClickListener()
			{
				@Override
                public void onClick(View v)
            	{
            	    Intent intent = new Intent(LoggedInActivity.this, ListActivity.class);
            	    LoggedInActivity.this.startActivity(intent);
            	}
			}));
			
			messagesLayout = (RelativeLayout)findViewById(R.id.messagesLayout);
			messagesLayout.setOnClickListener((new View.OnClickListener()
			{
				@Override
                public void onClick(View v)
            	{
            	    Intent intent = new Intent(LoggedInActivity.this, MessagesActivity.class);
            	    LoggedInActivity.this.startActivity(intent);
            	}
			}));
			
			friendsLayout = (RelativeLayout)findViewById(R.id.friendsLayout);
			friendsLayout.setOnClickListener((new View.OnClickListener()
			{
				@Override
                public void onClick(View v)
            	{
            	    Intent intent = new Intent(LoggedInActivity.this, FavouritesActivity.class);
            	    LoggedInActivity.this.startActivity(intent);
            	}
			}));
			
			metPeopleLayout = (RelativeLayout)findViewById(R.id.metPeopleLayout);
			metPeopleLayout.setOnClickListener((new View.OnClickListener()
			{
				@Override
                public void onClick(View v)
            	{
            	    Intent intent = new Intent(LoggedInActivity.this, MetUsersActivity.class);
            	    LoggedInActivity.this.startActivity(intent);
            	}
			}));
			
			profileViewsLayout = (RelativeLayout)findViewById(R.id.profileViewsLayout);
			profileViewsLayout.setOnClickListener((new View.OnClickListener()
			{
				@Override
                public void onClick(View v)
            	{
            	    Intent intent = new Intent(LoggedInActivity.this, ProfileViewsActivity.class);
            	    LoggedInActivity.this.startActivity(intent);
            	}
			}));
			
			RelativeLayout changeInfoLayout = (RelativeLayout)findViewById(R.id.changeInfoLayout);
			changeInfoLayout.setOnClickListener((new View.OnClickListener()
			{
				@Override
                public void onClick(View v)
            	{
            	    Intent intent = new Intent(LoggedInActivity.this, ChangeInfoActivity.class);
            	    LoggedInActivity.this.startActivity(intent);
            	}
			}));
			
			// Tapping the status opens an edit dialog, but only when a network is available.
			statusTextView = (TextView)findViewById(R.id.statusEditText);
			statusTextView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v)
				{
					if(NetworkChecker.checkNetworkAvailability(activity))
					{
						AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		
						alert.setMessage(activity.getResources().getString(R.string.updateStatus) + ":");
		
						final EditText input = new EditText(activity);
						input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
						
						// The session keeps the status URL-encoded, so it is decoded for editing;
						// if decoding throws, for example on a null status, the field simply
						// starts empty.
						try
						{
							input.setText(URLDecoder.decode(CurrentSession.currentSession.status, "UTF-8"));
						}
						catch(Exception e){}
						
						// Places the cursor after the existing text.
						input.setSelection(input.getText().length());
						alert.setView(input);
						
						
						alert.setPositiveButton(activity.getResources().getString(R.string.update), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Sends a request only when the entered text differs from the
								// status string stored in the session; the keyboard is hidden in
								// either case.
								if(!input.getText().toString().equals(CurrentSession.currentSession.status))
								{
									new UpdateStatus(activity, input.getText().toString()).execute();
								}
								
								InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
							}
						});
		
						alert.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
							}
						});
		
						AlertDialog statusDialog = alert.create();
						// Asks for the soft keyboard to open together with the dialog, so the user
						// can type at once.
						statusDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
						statusDialog.show();
					}
				}
			});
			
			// Each count view is looked up inside its tile. onResume and GetCounts write to these
			// fields, so they must be assigned before onResume runs.
			peopleCountTextView = (TextView)peopleLayout.findViewById(R.id.peopleCount);
			messagesCountTextView = (TextView)messagesLayout.findViewById(R.id.messagesCount);
			friendsCountTextView = (TextView)friendsLayout.findViewById(R.id.friendsCount);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
	{
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
		      
		// Picking and cropping are chained: a picked image goes to the crop screen, and only a
		// cropped result is shown and uploaded; a cancelled result matches neither branch and
		// changes nothing.
		if(requestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK)
		{
		    Uri selectedImage = imageReturnedIntent.getData();
		    	    
		    startActivityForResult(CropImageHelper.getCropIntent(this, selectedImage), CROP_PICTURE);
		}
		else if(requestCode == CROP_PICTURE && resultCode == Activity.RESULT_OK)
		{
			// Reads the cropped bitmap, drops the saved copy, shows the bitmap at once and uploads
			// it in the background.
			Bitmap bitmap = CropImageHelper.getCroppedBitmap(this);
			CropImageHelper.removeSaved(this);
			pictureImageView.setImageBitmap(bitmap);
			
			new UpdatePicture(this, bitmap).execute();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		ActionBarHelper.goingToMain = false;
		// Repeats the session check, because the session can be cleared while this screen is in
		// the background.
		if((CurrentSession.currentSession == null) || (CurrentSession.currentSession.nickname == null))
		{
			Intent intent = new Intent(LoggedInActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
		else
		{
			UpdaterService.checkLocationProvidersAvailability(this);
			
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)peopleCountTextView.getLayoutParams();
			TextView offTextView = (TextView)findViewById(R.id.offTextView);
			// When position sharing is off, the people count is hidden and the off label is shown
			// in its place; otherwise the reverse.
			if(!CurrentSession.currentSession.enabledPos)
			{
				peopleCountTextView.setVisibility(View.INVISIBLE);
				offTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				peopleCountTextView.setVisibility(View.VISIBLE);
				offTextView.setVisibility(View.INVISIBLE);
			}
			peopleCountTextView.setLayoutParams(layoutParams);
			
			// Blanks the message and favourite counts so old numbers are not shown while the
			// refresh loads.
			messagesCountTextView.setText("");
			friendsCountTextView.setText("");
			
			// Skips a new refresh while an earlier GetCounts has not finished, e.g. when onResume
			// runs again during loading.
			if(!getCountsActive)
			{
				new GetCounts(this).execute();
			}
		}
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Pulls the picture up by the action bar height with a negative top margin, so it starts
        // under the bar. The height is read here, after layout, because a view reports height zero
        // before it is laid out; each focus change sets the margin again from the current height.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)pictureImageView.getLayoutParams();
        params.setMargins(0, -getSupportActionBar().getHeight(), 0, 0);
        pictureImageView.setLayoutParams(params);        
    }
	
	/**
	 * Compresses the bitmap to JPEG at maximum quality and Base64-encodes it. The DEFAULT flag
	 * inserts line breaks into the output, and the form entity escapes the result for sending.
	 */
	public String imgToBase64(Bitmap bitmap)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] byteArray = baos.toByteArray();
		
		String base64String = Base64.encodeToString(byteArray, Base64.DEFAULT);
		return base64String;
	}
	
	/**
	 * Fetches the counters, status and sound settings for this screen. doInBackground stores the
	 * results in fields that onPostExecute reads; on any failure the counts stay 0 and the status
	 * stays null.
	 */
	private class GetCounts extends AsyncTask<String, Void, Boolean> 
	{

	    private Context context;
	    private ProgressDialog dialog;
	    private int peopleCount;
	    private int messagesCount;
	    private int favouritesCount;
	    private String status;
	    
	    public GetCounts(Context context)
	    {
	        this.context = context;
	        dialog = new ProgressDialog(context);
	    }

	    protected void onPreExecute()
	    {
	    	// The loading dialog cannot be cancelled, so the user waits for the refresh.
	    	dialog.setMessage(context.getResources().getString(R.string.loading));
	    	dialog.setCancelable(false);
	    	dialog.show();
	    	getCountsActive = true;
	    }

	    protected Boolean doInBackground(final String... args)
	    {
	    	try
			{
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(Config.countsurl);
                
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(CurrentSession.currentSession.id)));
                nameValuePairs.add(new BasicNameValuePair("nickname", String.valueOf(CurrentSession.currentSession.nickname)));
                
                // With no recorded position (both coordinates exactly 0) literal zeros are sent,
                // and the server's people count is ignored further down.
                if((CurrentSession.getSession(context).lastLatitude == 0) && (CurrentSession.getSession(context).lastLongitude == 0))
                {
                	nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(0)));
                	nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(0)));
                }
                else
                {
                	nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(CurrentSession.getSession(context).lastLatitude)));
                	nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(CurrentSession.getSession(context).lastLongitude)));
                }
                // The search radius is the last distance value held in CurrentSession.
                nameValuePairs.add(new BasicNameValuePair("distance", String.valueOf(CurrentSession.lastInputedDistanceValue)));
                
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                
                HttpResponse httpresponse = httpclient.execute(httppost);  
                StatusLine statusline = httpresponse.getStatusLine();
                if(statusline.getStatusCode() == HttpStatus.SC_OK)
                {
                	ByteArrayOutputStream out = new ByteArrayOutputStream();
                    httpresponse.getEntity().writeTo(out);
                    out.close();
                    // ByteArrayOutputStream.toString decodes the bytes with the platform default
                    // charset.
                    String responseString = out.toString();
                    // Removes a leading "OK" before the JSON, if present, e.g.
                    // OK{"messagesCount":3} becomes {"messagesCount":3}; an "OK" anywhere else is
                    // left alone.
                    responseString = responseString.replaceFirst("^OK", "");
                    
                    JSONObject jsonObject = new JSONObject(responseString);
                    
                    // Forces the people count to 0 when no position is known, whatever the server
                    // returned.
                    if((CurrentSession.getSession(context).lastLatitude == 0) && (CurrentSession.getSession(context).lastLongitude == 0))
                    {
                    	peopleCount = 0;
                    }
                    else
                    {
                    	peopleCount = jsonObject.getInt("peopleCount");
                    }
                    messagesCount = jsonObject.getInt("messagesCount");
                    favouritesCount = jsonObject.getInt("favouritesCount");
                    // The status arrives URL-encoded and is decoded here for display.
                    status = URLDecoder.decode(jsonObject.getString("status"), "UTF-8");
                    
                    // getJSONObject and getBoolean throw when a key is missing, which jumps to the
                    // catch; values assigned before that point, including the status, are kept.
                    // The sound flags are written straight into the shared session object.
                    JSONObject soundSettings = jsonObject.getJSONObject("soundSettings");
                    
                    CurrentSession.getSession(context).playSoundPeople = soundSettings.getBoolean("people");
                    CurrentSession.getSession(context).playSoundFavourites = soundSettings.getBoolean("favourites");
                    CurrentSession.getSession(context).playSoundMessages = soundSettings.getBoolean("messages");
                }
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
	    	// onPostExecute never reads the return value; it relies on the fields instead.
	    	return null;
	    }

	    protected void onPostExecute(final Boolean success)
	    {
	    	// Writes the people count only when position sharing is on, matching the visibility
	    	// onResume chose.
	    	if(CurrentSession.currentSession.enabledPos)
	    	{
	    		peopleCountTextView.setText(String.valueOf(peopleCount));
	    	}
	    	// Zero counts show as blank, e.g. 0 messages gives "" and 4 gives "4".
	    	messagesCountTextView.setText(messagesCount > 0 ? String.valueOf(messagesCount) : "");
	    	friendsCountTextView.setText(favouritesCount > 0 ? String.valueOf(favouritesCount) : "");
	    	// A null status means the request or parsing failed before the status was read, so a
	    	// connection error is shown instead.
	    	if(status != null)
	    		statusTextView.setText(status);
	    	else
	    		Toast.makeText(context, context.getResources().getString(R.string.connectionError), Toast.LENGTH_LONG).show();
	    	
	    	// Dismissing can throw if the activity's window is gone by the time the task ends, so
	    	// the call is wrapped and a failure is only logged.
	    	try
			{
				if(dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
			catch(Exception e)
			{
				Log.w("DialogDismiss", "Dialog.dismiss() crashed");
			}
	    	
	    	// Cleared last, so onResume can start the next refresh.
	    	getCountsActive = false;
	    }
	}
	
	/**
	 * Uploads a new profile picture. The constructor runs on the calling UI thread and scales the
	 * bitmap; Base64 encoding and the request happen in doInBackground.
	 */
	private class UpdatePicture extends AsyncTask<String, Void, Boolean> 
	{
	    private Context context;
	    private ProgressDialog dialog;
	    private Bitmap picture;
	    private String result;
	    
	    public UpdatePicture(Context context, Bitmap picture)
	    {
	        this.context = context;
	        dialog = new ProgressDialog(context);
	        this.picture = picture;
	        int pictureWidth = this.picture.getWidth();
		    int pictureHeight = this.picture.getHeight();
		    // Scales so the longer side becomes 640 and keeps the aspect ratio: 1280x960 gives
		    // 640x480, and 600x800 gives 480x640. A square image takes the second branch and
		    // becomes 640x640; smaller images are enlarged the same way.
		    if(pictureWidth > pictureHeight)
		    {
		    	pictureWidth = 640;
		    	pictureHeight = (int)((float)this.picture.getHeight()/(float)this.picture.getWidth()*pictureWidth);
		    }
		    else
		    {
		    	pictureHeight = 640;
		    	pictureWidth = (int)((float)this.picture.getWidth()/(float)this.picture.getHeight()*pictureHeight);
		    }
		    this.picture = Bitmap.createScaledBitmap(this.picture, pictureWidth, pictureHeight, true);
	    }

	    protected void onPreExecute()
	    {
	    	dialog.setMessage(context.getResources().getString(R.string.loading));
	    	dialog.setCancelable(false);
	    	dialog.show();
	    }

	    protected Boolean doInBackground(final String... args)
	    {
	    	try
			{
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(Config.updatepictureurl);
                
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(CurrentSession.currentSession.id)));
                nameValuePairs.add(new BasicNameValuePair("nickname", String.valueOf(CurrentSession.currentSession.nickname)));
                // The picture is sent as a Base64 JPEG form field, next to id and nickname.
                nameValuePairs.add(new BasicNameValuePair("picture", imgToBase64(picture)));
                
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                
                HttpResponse httpresponse = httpclient.execute(httppost);  
                StatusLine statusline = httpresponse.getStatusLine();
                if(statusline.getStatusCode() == HttpStatus.SC_OK)
                {
                	ByteArrayOutputStream out = new ByteArrayOutputStream();
                    httpresponse.getEntity().writeTo(out);
                    out.close();
                    // Only a 200 reply stores the body; otherwise result stays null.
                    result = out.toString();
                }
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
	    	return null;
	    }

	    protected void onPostExecute(final Boolean success)
	    {
	    	// Success requires the body to be exactly "OK". Anything else, including null after a
	    	// failure, appears inside parentheses in the error toast.
	    	if("OK".equals(result))
	    		Toast.makeText(context, context.getResources().getString(R.string.picUpdated), Toast.LENGTH_SHORT).show();
	    	else
	    		Toast.makeText(context, context.getResources().getString(R.string.picNotUpdated) + "(" + result + ")" + "!", Toast.LENGTH_SHORT).show();
	    	// Clears the image loader's memory cache, so the picture is loaded again rather than
	    	// taken from a cached copy.
	    	ImgLoader.getInstance(context).clearMemoryCache();
	    	
	    	try
			{
				if(dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
			catch(Exception e)
			{
				Log.w("DialogDismiss", "Dialog.dismiss() crashed");
			}
	    }
	}
	
	/**
	 * Sends the edited status text; on success it shows the text and stores it in the session.
	 */
	private class UpdateStatus extends AsyncTask<String, Void, Boolean> 
	{
	    private Context context;
	    private ProgressDialog dialog;
	    private String status;
	    private String result;
	    
	    public UpdateStatus(Context context, String status)
	    {
	        this.context = context;
	        dialog = new ProgressDialog(context);
	        this.status = status;
	    }

	    protected void onPreExecute()
	    {
	    	dialog.setMessage(context.getResources().getString(R.string.loading));
	    	dialog.setCancelable(false);
	    	dialog.show();
	    }

	    protected Boolean doInBackground(final String... args)
	    {
	    	try
			{
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(Config.updatestatusurl);
                
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(CurrentSession.currentSession.id)));
                nameValuePairs.add(new BasicNameValuePair("nickname", String.valueOf(CurrentSession.currentSession.nickname)));
                // The status is URL-encoded here, and the form entity then encodes the whole form,
                // so after normal form decoding the server holds the URL-encoded text, the same
                // form GetCounts decodes.
                nameValuePairs.add(new BasicNameValuePair("status", URLEncoder.encode(status, "UTF-8")));
                
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                
                HttpResponse httpresponse = httpclient.execute(httppost);  
                StatusLine statusline = httpresponse.getStatusLine();
                if(statusline.getStatusCode() == HttpStatus.SC_OK)
                {
                	ByteArrayOutputStream out = new ByteArrayOutputStream();
                    httpresponse.getEntity().writeTo(out);
                    out.close();
                    result = out.toString();
                }
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
	    	return null;
	    }

	    protected void onPostExecute(final Boolean success)
	    {
	    	// On an exact "OK" the plain text goes to the view, while the session keeps the
	    	// URL-encoded form that the dialog and GetCounts decode; CurrentSession.saveSession is
	    	// then called.
	    	if("OK".equals(result))
	    	{
	    		Toast.makeText(context, context.getResources().getString(R.string.statusUpdated) + "!", Toast.LENGTH_SHORT).show();
	    		statusTextView.setText(status);
	    		CurrentSession.currentSession.status = URLEncoder.encode(status);
	    		CurrentSession.saveSession(context);
	    	}
	    	else
	    	{
	    		Toast.makeText(context, context.getResources().getString(R.string.statusNotUpdated) + "(" + result + ")" + "!", Toast.LENGTH_SHORT).show();
	    	}
	    	
	    	try
			{
				if(dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
			catch(Exception e)
			{
				Log.w("DialogDismiss", "Dialog.dismiss() crashed");
			}
	    }
	}
	
	/**
	 * Posts the nickname and the push registration id. It shows no dialog and has no
	 * onPostExecute.
	 */
	private class SetGCMRegid extends AsyncTask<String, Void, Boolean>
	{
		private Context context;
		private String regid;
		
		public SetGCMRegid(Context context, String regid)
	    {
	        this.context = context;
	        this.regid = regid;
	    }
		
		protected Boolean doInBackground(final String... args)
	    {
			try
	        {
	            HttpClient httpclient = new DefaultHttpClient();
	            HttpPost httppost = new HttpPost(Config.setGcmRegid);
	            
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	            nameValuePairs.add(new BasicNameValuePair("nickname", CurrentSession.currentSession.nickname));
	            nameValuePairs.add(new BasicNameValuePair("gcmRegId", regid));
	            
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            
	            HttpResponse httpresponse = httpclient.execute(httppost);  
	            StatusLine statusline = httpresponse.getStatusLine();
	            // The body is read into a buffer and dropped; nothing from the reply is used.
	            if(statusline.getStatusCode() == HttpStatus.SC_OK)
	            {
	                ByteArrayOutputStream out = new ByteArrayOutputStream();
	                httpresponse.getEntity().writeTo(out);
	                out.close();
	            }
	        }
	        catch(Exception e)
	        {
	            e.printStackTrace();
	        }
			
			return null;
	    }
	}
}
