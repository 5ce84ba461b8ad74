/*
 * Binds each profile view to a row showing the viewer's nickname, thumbnail, online icon, distance
 * or offline text, status, and when the view happened. setList stores the caller's two parallel
 * lists by reference and refreshes the list, so position i reads both the view and its distance.
 */
package com.brisalia.ascia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ProfileViewsAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private ArrayList<ProfileView> listData = new ArrayList<ProfileView>();
	private ArrayList<Float> distancesData = new ArrayList<Float>();

	private Context context;
	
	public ProfileViewsAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
	}

	/**
	 * Keeps the references rather than copying, so later additions made by the caller appear after
	 * the next notifyDataSetChanged.
	 */
	public void setList(ArrayList<ProfileView> data, ArrayList<Float> distancesData) {
		this.listData = data;
		this.distancesData = distancesData;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is not reused.
		View view = inflater.inflate(R.layout.list_item_profileview, null);

		
		TextView nameTextView = (TextView)view.findViewById(R.id.nicknameTextView);
		nameTextView.setText(listData.get(position).who.nickname);			

		ImageView imageview = (ImageView)view.findViewById(R.id.imageview);
		ImgLoader.getInstance(context).displayImage(listData.get(position).who.pictureurl, imageview, ImgLoader.thumbnailOptions);
		
		ImageView logStatusImageView = (ImageView)view.findViewById(R.id.logstatusImageView);
		if (listData.get(position).who.online) {
			logStatusImageView.setImageResource(R.drawable.online);
		} else {
			logStatusImageView.setImageResource(R.drawable.offline);
		}	
		
		TextView distanceTextView = (TextView)view.findViewById(R.id.logStatusTextView);
		if (listData.get(position).who.online)
		{
			// A distance of -1 shows plain "online" text. Otherwise the value is rounded to whole
			// metres after the localized label, so 1234.6 prints as 1235m.
			if (distancesData.get(position).floatValue() == -1)
				distanceTextView.setText("online");
			else
				distanceTextView.setText(String.format(Locale.getDefault(), context.getResources().getString(R.string.distance)+": %.0fm.", distancesData.get(position)));
		}
		else
			distanceTextView.setText(context.getResources().getString(R.string.disconnected));
		
		TextView statusTextView = (TextView)view.findViewById(R.id.statusTextView);
		statusTextView.setText(listData.get(position).who.status);
		
		TextView dateTextView = (TextView)view.findViewById(R.id.dateTextView);
		Calendar cal = Calendar.getInstance();
		cal.setTime(listData.get(position).date);	
		String dateStr = "";
		Date now = new Date();
		// diff is the number of milliseconds since the view. A view 30 hours ago gives hours = 30
		// and shows month-day, while one 3 hours ago shows hour:minute. Calendar.MONTH is
		// zero-based, hence the +1 below. A date in the future gives a negative diff and also
		// shows the time.
		long diff = now.getTime() - listData.get(position).date.getTime();
		long seconds = diff / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		// Older than a day: show the date, otherwise the time
		if (hours >= 24)
			dateStr = String.format(Locale.getDefault(), "%02d-%02d", (cal.get(Calendar.MONTH)+1), cal.get(Calendar.DAY_OF_MONTH));
		else
			dateStr = String.format(Locale.getDefault(), "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
		dateTextView.setText(dateStr);

		
		return view;
	}
}
