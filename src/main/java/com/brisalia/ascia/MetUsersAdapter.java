/*
 * Feeds a list view with met users, each row showing nickname with meet count, thumbnail, online
 * state, distance or disconnected text and status, plus a map button. Callers pass a user list and
 * a parallel distance list through setList, which redraws the list, and getView reads both lists
 * at the same position. The since and to dates given at construction go unchanged to every map
 * screen the button opens.
 */
package com.brisalia.ascia;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MetUsersAdapter extends BaseAdapter{
	
	private LayoutInflater inflater;
	private Context context;

	/**
	 * Starts empty so getCount returns 0 before setList is called; setList later replaces both
	 * lists with the caller's own references.
	 */
	private ArrayList<MetUser> listData = new ArrayList<MetUser>();
	private ArrayList<Float> distancesData = new ArrayList<Float>();
	
	private Date since;
	private Date to;
	
	/**
	 * The context must be able to start activities, since the map button launches one from it.
	 */
	public MetUsersAdapter(Context context, Date since, Date to) {
		this.context = context;
		this.since = since;
		this.to = to;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Both lists must have the same length and order, because getView reads distancesList at the
	 * row's position; a shorter distance list throws when an online user's row is drawn.
	 */
	public void setList(ArrayList<MetUser> list, ArrayList<Float> distancesList) {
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
		// Ids are plain positions, so they shift whenever setList brings a reordered list.
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// A recycled row is reused as is, so every view below is set again on each call and
		// nothing from the row's previous user remains.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_met_user, null);
	  	}
		
		//Set the nickname
		TextView nameTextView = (TextView) convertView.findViewById(R.id.nicknameTextView);
		// For example, nickname "ana" with count 3 shows "ana (3)".
		nameTextView.setText(listData.get(position).user.nickname + " (" + listData.get(position).count + ")");
		
		//Set the profile image
		ImageView imageview = (ImageView) convertView.findViewById(R.id.imageview);
		ImgLoader.getInstance(context).displayImage(listData.get(position).user.pictureurl, imageview, ImgLoader.thumbnailOptions);
		
		//Set the log status
		ImageView logStatusImageView = (ImageView) convertView.findViewById(R.id.logstatusImageView);
		if (listData.get(position).user.online) {
			logStatusImageView.setImageResource(R.drawable.online);
		} else {
			logStatusImageView.setImageResource(R.drawable.offline);
		}
		
		TextView distanceTextView = (TextView) convertView.findViewById(R.id.logStatusTextView);
		if (listData.get(position).user.online) {
			//Show distance from the user
			if (distancesData.get(position) == -1) {
				distanceTextView.setText("online");
			} else {
				// Rounds to whole meters with the default locale, so 1234.6 shows as the distance
				// label followed by ": 1235m.".
				distanceTextView.setText(String.format(Locale.getDefault(), context.getResources().getString(R.string.distance)+": %.0fm.", distancesData.get(position)));
			}
		} else {
			distanceTextView.setText(context.getResources().getString(R.string.disconnected));
		}
		
		//Map button
		ImageButton mapButton = (ImageButton) convertView.findViewById(R.id.mapButton);
		mapButton.setClickable(true);
		// Not focusable, so the row itself can still take list item clicks next to the button.
		mapButton.setFocusable(false);
		
		// Set again on every call, which replaces a recycled row's old listener, so a click always
		// opens the map for this position's user.
		mapButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent myIntent = new Intent(context, MetUserMapActivity.class);
				myIntent.putExtra("what", listData.get(position).user);
				myIntent.putExtra("since", since);
				myIntent.putExtra("to", to);
				context.startActivity(myIntent);
			}
		});
		
		//Set the status
		TextView statusTextView = (TextView) convertView.findViewById(R.id.statusTextView);
		statusTextView.setText(listData.get(position).user.status);				
		
		return convertView;
	}
}
