/*
 * Backs a message list with one row per user. setData takes two parallel lists, so row i pairs
 * user i with message i, and it refreshes the view. getView shows the nickname, picture and
 * message text, a time or date label and an unread dot. Only listData sets the row count.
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
import java.util.List;
import java.util.Locale;

public class MessagesListAdapter extends BaseAdapter {

	/**
	 * Parallel to messagesData: messagesData needs at least as many entries as listData, or
	 * getView runs past its end.
	 */
	private List<User> listData = new ArrayList<User>();
	private List<Message> messagesData = new ArrayList<Message>();
	private LayoutInflater inflater;
	private Context context;
	
	public MessagesListAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setData(List<User> listData, List<Message> messagesData) {
		this.listData = listData;
		this.messagesData = messagesData;
		// The lists are kept by reference, and notifyDataSetChanged makes the list view query the
		// count and rows again.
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
		View rowView = inflater.inflate(R.layout.messageslist_item, null);
		
		TextView nicknameTextView = (TextView) rowView.findViewById(R.id.nicknameTextView);
		TextView messageTextView = (TextView) rowView.findViewById(R.id.messageTextView);
		TextView dateTextView = (TextView) rowView.findViewById(R.id.dateTextView);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.imageview);

		nicknameTextView.setText(listData.get(position).nickname);
		messageTextView.setText(messagesData.get(position).content);
		Calendar c = Calendar.getInstance(); 
		c.setTime(messagesData.get(position).date);
		// calculate hours
		Date date = new Date();
		long difference = date.getTime() - messagesData.get(position).date.getTime();
		// Integer division truncates, so 23 h 59 min gives 23 and shows a time, while 30 h gives
		// 30 and shows a date.
		long hours = difference / 1000 / 60 / 60;
		
		String dateString;
		if (hours>=24){
			// Calendar.MONTH counts from zero, hence +1: 5 March gives "03-05"; a recent message
			// shows e.g. "09:07".
			dateString = String.format(Locale.getDefault(), "%02d-%02d", (c.get(Calendar.MONTH)+1), c.get(Calendar.DAY_OF_MONTH));
		}else{
			dateString = String.format(Locale.getDefault(), "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		}
		dateTextView.setText(dateString);
		
		ImgLoader.getInstance(context).displayImage(listData.get(position).pictureurl, imageView, ImgLoader.thumbnailOptions);

		ImageView unreadImageView = (ImageView) rowView.findViewById(R.id.unreadImageView);
		
		// show/hide red indicator
		if (!messagesData.get(position).isYours && !messagesData.get(position).toReaded){
			unreadImageView.setVisibility(View.VISIBLE);
		}else{
			unreadImageView.setVisibility(View.GONE);
		}
		
		return rowView;
	}

}
