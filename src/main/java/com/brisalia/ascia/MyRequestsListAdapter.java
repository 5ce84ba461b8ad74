/*
 * Lists pending requests from other users, each with nickname, thumbnail, online state, distance
 * text and status, where tapping the accept area or the deny button answers the request. setList
 * supplies a user list and a parallel distance list, which getView reads at the same position.
 * Each answer runs FavouriteChange, which posts the session's id and nickname, the requester's
 * nickname and the chosen state to Config.changefavurl in the background, then shows a toast, asks
 * the host FavouritesActivity to refresh, and clears the favourites notification when the last
 * request was answered. The context must be that activity.
 */
package com.brisalia.ascia;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MyRequestsListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;

	/**
	 * Empty until setList runs; then it is the caller's list itself.
	 */
	private ArrayList<User> listData = new ArrayList<User>();
	private ArrayList<Float> distancesData = new ArrayList<Float>();
	
	public MyRequestsListAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * The distance list must line up index for index with the user list, or an online user's row
	 * throws while being drawn.
	 */
	public void setList(ArrayList<User> list, ArrayList<Float> distancesList) {
		this.listData = list;
		this.distancesData = distancesList;
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are positions and shift with every new list.
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Rows are recycled, so every view and both listeners are set again below on each call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_formerequests, null);
	  	}
		
		//Set the nickname
		TextView nameTextView = (TextView) convertView.findViewById(R.id.nicknameTextView);
		nameTextView.setText(listData.get(position).nickname);
		
		//Set the profile image
		ImageView imageview = (ImageView) convertView.findViewById(R.id.imageview);
		ImgLoader.getInstance(context).displayImage(listData.get(position).pictureurl, imageview, ImgLoader.thumbnailOptions);
		
		//Set the log status image
		ImageView logStatusImageView = (ImageView) convertView.findViewById(R.id.logstatusImageView);
		if (listData.get(position).online) {
			logStatusImageView.setImageResource(R.drawable.online);
		} else {
			logStatusImageView.setImageResource(R.drawable.offline);
		}
		
		TextView distanceTextView = (TextView) convertView.findViewById(R.id.logStatusTextView);
		if (listData.get(position).online) {
			//Show distance from the user
			if (distancesData.get(position) == -1) {
				distanceTextView.setText("online");
			} else {
				// Rounded to whole meters in the default locale, e.g. 250.5 shows the distance
				// label followed by ": 250m." or ": 251m." according to the formatter's rounding.
				distanceTextView.setText(String.format(Locale.getDefault(), context.getResources().getString(R.string.distance)+": %.0fm.", distancesData.get(position)));
			}
		} else {
			distanceTextView.setText(context.getResources().getString(R.string.disconnected));
		}
		
		//Set the status
		TextView statusTextView = (TextView) convertView.findViewById(R.id.statusTextView);
		statusTextView.setText(listData.get(position).status);
		
		//Make the layout clickable (for accepting)
		RelativeLayout acceptLayout = (RelativeLayout) convertView.findViewById(R.id.acceptLayout);
		
		// The whole accept layout is the accept target; the user is looked up from the current
		// list at click time.
		acceptLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				(new FavouriteChange(context, listData.get(position), "addFavourite")).execute();
			}
		});
		
		//Set the deny image
		ImageButton denyImageButton = (ImageButton) convertView.findViewById(R.id.denyImageButton);
		
		// Same request as accepting, but with state denyFavourite.
		denyImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				(new FavouriteChange(context, listData.get(position), "denyFavourite")).execute();
			}
		});
		
		return convertView;
	}
	
	/**
	 * One task per answer; state is the form value sent and also chooses the toast text. The
	 * outcome goes through resultSuccess, and the returned Boolean is always null.
	 */
	private class FavouriteChange extends AsyncTask<String, Void, Boolean> {

		private Context context;
		private ProgressDialog dialog;
		
		private String state;
		private User user;
		
		/**
		 * False unless a 200 reply arrives; an exception keeps it false and leads to the
		 * connection error toast.
		 */
		private boolean resultSuccess;
		
		public FavouriteChange(Context context, User user, String state) {
			this.context = context;
			this.user = user;
			dialog = new ProgressDialog(context);
			this.state = state;
		}
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(context.getResources().getString(R.string.loading));
			// Not cancellable, so no second answer can be tapped until onPostExecute dismisses it.
			dialog.setCancelable(false);
			dialog.show();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			try{
				HttpClient httpclient = new DefaultHttpClient();
			    HttpPost httppost = new HttpPost(Config.changefavurl);
				
	    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
	            // Requires CurrentSession.currentSession to be set; favNickname carries the
	            // requester being answered.
	            nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(CurrentSession.currentSession.id)));
	            nameValuePairs.add(new BasicNameValuePair("nickname", CurrentSession.currentSession.nickname));
	            nameValuePairs.add(new BasicNameValuePair("favNickname", user.nickname));
	            nameValuePairs.add(new BasicNameValuePair("state", state));
	            
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            HttpResponse httpresponse = httpclient.execute(httppost);
	            
	            StatusLine statusline = httpresponse.getStatusLine();
	            // Only status 200 means success; the reply body is read into a buffer and not
	            // used.
	            if(statusline.getStatusCode() == HttpStatus.SC_OK){
	                ByteArrayOutputStream out = new ByteArrayOutputStream();
	                httpresponse.getEntity().writeTo(out);
	                out.close();
	               
	                resultSuccess = true;
	            } else{
	                resultSuccess = false;
	            }
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
        protected void onPostExecute(final Boolean success) {
			// The parameter is ignored because it is always null; the field holds the real result.
			if(resultSuccess) {
				// Both known states refresh the host FavouritesActivity, and the cast throws for
				// any other context; another state gives neither toast nor refresh.
				if (state.equals("addFavourite")) {
					Toast.makeText(context, user.nickname+" "+context.getResources().getString(R.string.friendAdded), Toast.LENGTH_SHORT).show();
					((FavouritesActivity) context).requestRefreshData();
				} else if (state.equals("denyFavourite")) {
					Toast.makeText(context, user.nickname+" "+context.getResources().getString(R.string.friendNotAdded), Toast.LENGTH_SHORT).show();
					((FavouritesActivity) context).requestRefreshData();
				}
				// Checked on the list the adapter holds at this moment: if it has one row, the
				// request just answered was the only one, so the favourites notification is
				// cancelled.
				if (listData.size() == 1) {
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			    	notificationManager.cancel(GCMIntentService.FAVOURITES_ID);
				}
			} else {
				Toast.makeText(context, context.getResources().getString(R.string.connectionError)+"!", Toast.LENGTH_SHORT).show();
			}

			// A failing dismiss only logs a warning instead of crashing after the result has been
			// shown.
			try {
				if (dialog.isShowing()){ 
					dialog.dismiss();
				}
			} catch (Exception e) {
				Log.w("DialogDismiss", "Dialog.dismiss() crashed");
			}
		}
		
	}
	
}
