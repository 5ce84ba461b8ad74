/*
 * Shows users, each with nickname, picture, online icon, distance or disconnected text, and
 * status. Each row's remove button starts FavouriteChange, which posts the logged-in user's id and
 * nickname, the row user's nickname and the state "removeDeniedFavourite" to Config.changefavurl.
 * On an HTTP 200 the hosting FavouritesActivity is asked to refresh; otherwise a connection error
 * toast appears. A progress dialog that can't be cancelled covers the request.
 */
package com.brisalia.ascia;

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

public class DeniedRequestsListAdapter extends BaseAdapter {

	private ArrayList<User> listData = new ArrayList<User>();
	/**
	 * Parallel to listData: index i holds the distance for user i, so both lists must have the
	 * same length.
	 */
	private ArrayList<Float> distancesData = new ArrayList<Float>();
	private LayoutInflater inflater;
	private Context context;

	public DeniedRequestsListAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setList(ArrayList<User> listData, ArrayList<Float> distancesData) {
		this.listData = listData;
		this.distancesData = distancesData;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.listData.size();
	}

	@Override
	public Object getItem(int pos) {
		return listData.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		// A recycled view is reused; every field, including the click listener, is set again
		// below, so no data carries over from an earlier user.
		if (view == null) {
			view = inflater
					.inflate(R.layout.list_item_deniedrequest, null);
		}
		
		// nickname
		TextView nameTextView = (TextView) view
				.findViewById(R.id.nicknameTextView);
		
		nameTextView.setText(listData.get(position).nickname);

		// image
		ImageView imageview = (ImageView) view.findViewById(R.id.imageview);
		
		ImgLoader.getInstance(context).displayImage(listData.get(position).pictureurl, imageview, ImgLoader.thumbnailOptions);

		// online status
		ImageView logStatusImageView = (ImageView) view
				.findViewById(R.id.logstatusImageView);
		if (listData.get(position).online) {
			logStatusImageView.setImageResource(R.drawable.online);
		} else {
			logStatusImageView.setImageResource(R.drawable.offline);
		}

		// connected / distance
		TextView distanceTextView = (TextView) view
				.findViewById(R.id.logStatusTextView);
		
		if (listData.get(position).online) {
			// -1 marks an online user with no distance, shown as "online". Otherwise %.0f rounds,
			// so 152.6 shows as "153m.".
			if (distancesData.get(position) == -1) {
				distanceTextView.setText("online");
			} else {
				distanceTextView.setText(String.format(Locale.getDefault(),
						context.getResources().getString(R.string.distance) + ": %.0fm.",
						distancesData.get(position)));
			}
		} else {
			distanceTextView.setText(context.getResources().getString(R.string.disconnected));
		}

		// status
		TextView statusTextView = (TextView) view
				.findViewById(R.id.statusTextView);
		statusTextView.setText(listData.get(position).status);
		
		ImageButton removeImageButton = (ImageButton) view
				.findViewById(R.id.removeBlockedImageButton);
		removeImageButton.setClickable(true);
		// Keeps the button from taking focus, so taps on the rest of the row still reach the list.
		removeImageButton.setFocusable(false);

		removeImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new FavouriteChange(context, listData.get(position), "removeDeniedFavourite")
						.execute();
			}
		});
		
		return view;
	}

	/**
	 * Holds the row's user and the state string, and reports its outcome through resultSuccess
	 * rather than its return value.
	 */
	private class FavouriteChange extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog dialog;
		private Context context;
		private User user;
		private String state;
		private boolean resultSuccess;

		public FavouriteChange(Context context, User user, String state) {
			this.context = context;
			this.user = user;

			dialog = new ProgressDialog(context);
			this.state = state;
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(context.getResources().getString(
					R.string.loading));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... vals) {
			try {

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(Config.changefavurl);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("id",
						String.valueOf(CurrentSession.currentSession.id)));
				nameValuePairs.add(new BasicNameValuePair("nickname",
						CurrentSession.currentSession.nickname));
				nameValuePairs.add(new BasicNameValuePair("favNickname",
						user.nickname));
				nameValuePairs.add(new BasicNameValuePair("state", state));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse httpresponse = httpclient.execute(httppost);
				StatusLine statusline = httpresponse.getStatusLine();
				// Only status 200 counts as success. The body is read into a buffer and thrown
				// away, and an exception leaves resultSuccess at its default false.
				if (statusline.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					httpresponse.getEntity().writeTo(out);
					out.close();
					resultSuccess = true;
				} else {
					resultSuccess = false;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;

		}

		@Override
		protected void onPostExecute(final Boolean success) {

			// context must be a FavouritesActivity for the refresh cast.
			if (resultSuccess) {
				((FavouritesActivity) context).requestRefreshData();
			} else {
				Toast.makeText(
						context,
						context.getResources().getString(
								R.string.connectionError) + "!",
						Toast.LENGTH_SHORT).show();
			}

			// Any exception while dismissing is only logged and swallowed.
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
				Log.w("DialogDismiss", "Dialog.dismiss() crashed");
			}
		}
	}
}
