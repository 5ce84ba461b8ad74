/*
 * Feeds a chat screen's list with one row per Message, plus a compose row wherever the list holds
 * null. getView inflates every row fresh, picks a layout by whether the message is the user's own,
 * and records the built view in views by position. The compose row's send button opens a text
 * dialog whose confirm button starts SendMsg. SendMsg posts the text from the logged-in user's
 * nickname to otherUserNickname and, on success, asks the hosting ChatActivity to refresh.
 */
package com.brisalia.ascia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChatListAdapter extends BaseAdapter {

	private ArrayList<Message> listData = new ArrayList<Message>();
	private LayoutInflater inflater;
	private Context context;
	private String otherUserNickname;
	/**
	 * Last view built for each position, indexed by position. getView pads it with nulls so any
	 * index can be set, and setData empties it because the old views no longer match the new data.
	 */
	public ArrayList<View> views = new ArrayList<View>();

	public ChatListAdapter(Context context, String otherUserNickname) {
		this.context = context;
		this.otherUserNickname = otherUserNickname;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Keeps the caller's list object itself rather than a new list, so later changes to it show up
	 * after the next notifyDataSetChanged.
	 */
	public void setData(ArrayList<Message> listData) {
		this.listData = listData;
		views.clear();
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

	/**
	 * The recycled view argument is never reused: each call inflates one of three layouts, so a
	 * row can't inherit another layout or an edited icon made visible for a different message.
	 */
	@Override
	public View getView(final int pos, View view, ViewGroup parent) {

		// A null entry, at any position, stands for the compose form rather than a message.
		if (listData.get(pos) == null) {
			// load new message form
			view = inflater.inflate(R.layout.chatlist_item_new, null);

			ImageButton sendImageButton = (ImageButton) view
					.findViewById(R.id.sendImageButton);

			sendImageButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(context);
					dialog.setMessage(context.getResources().getString(R.string.inputMessage)+":");
					final EditText input = new EditText(context);
					dialog.setView(input);
					
					dialog.setPositiveButton(context.getResources().getString(R.string.sendButtonText), new  DialogInterface.OnClickListener() {
					    
					    @Override
					    public void onClick(DialogInterface dialog, int whichButton) {
					    	// The sender is taken from CurrentSession.currentSession, which must
					    	// be set by then. An empty input is still sent.
					    	new ChatListAdapter.SendMsg(context, CurrentSession.currentSession.nickname, otherUserNickname, input.getText().toString()).execute();
					    }
					});
					
					dialog.setNegativeButton(context.getResources().getString(R.string.cancel), null);
					
					// The soft input mode is set on the created dialog before show so the keyboard
					// opens together with it.
					AlertDialog builtdialog = dialog.create();
					builtdialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					builtdialog.show();
				}
			});

		} else {
			if (listData.get(pos).isYours) {
				view = inflater.inflate(R.layout.chatlist_item_me, null);
			} else {
				view = inflater.inflate(R.layout.chatlist_item_other, null);
			}
			TextView messageTextView = (TextView) view
					.findViewById(R.id.messageTextView);
			if (listData.get(pos).deleted) {
				messageTextView.setText(context.getResources().getString(R.string.messageDeleted));
				messageTextView.setTextColor(context.getResources().getColor(android.R.color.black));
			} else {
				messageTextView.setText(listData.get(pos).content);
			}

			// The icon is only ever switched on here, which is enough because the view was just
			// inflated.
			if (listData.get(pos).edited) {
				ImageView editedImageView = (ImageView) view
						.findViewById(R.id.editedImageView);
				editedImageView.setVisibility(View.VISIBLE);
			}

			TextView dateTextView = (TextView) view
					.findViewById(R.id.dateTextView);
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(listData.get(pos).date);
			String date;
			Date currentDate = new Date();
			// Example: a message 30 hours old dated March 5 shows "03-05"; one 23 hours old sent
			// at 9:07 shows "09:07". A future date gives a negative difference and so also shows
			// the time. Calendar.MONTH counts from 0, hence the +1.
			long diff = currentDate.getTime() - listData.get(pos).date.getTime();
			long diffInHours = diff / 1000 / 60 / 60;
			
			if (diffInHours  >= 24) {
				date = String.format(Locale.getDefault(), "%02d-%02d", (calendar.get(Calendar.MONTH) + 1),
						calendar.get(Calendar.DATE));
			} else {
				date = String.format(Locale.getDefault(), "%02d:%02d",
						calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE));
			}

			dateTextView.setText(date);

			ImageView imageview = (ImageView) view
					.findViewById(R.id.imageview);
			ImgLoader.getInstance(context).displayImage(listData.get(pos).senderPictureUrl, imageview,
					ImgLoader.thumbnailOptions);

		}

		// Example: with views.size() at 1 and pos 3, three nulls are added (size 4) and index 3 is
		// then set.
		while (views.size() <= pos)
			views.add(null);
		views.set(pos, view);

		return view;
	}

	/**
	 * Relies on context, dialog and resultok from its superclass; context must be a ChatActivity
	 * for the refresh cast.
	 */
	public static class SendMsg extends MessageSender.SendMessage {

		public SendMsg(Context context, String from, String to, String message) {
			super(context, from, to, message);
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			// The outcome is read from resultok, not from the success argument.
			if (resultok) {
				Toast.makeText(
						context,
						context.getResources().getString(
								R.string.messageSent) + "!",
						Toast.LENGTH_SHORT).show();
				((ChatActivity) context).refreshActivity();
			} else {
				Toast.makeText(
						context,
						context.getResources().getString(
								R.string.messageNotSent) + "!",
						Toast.LENGTH_SHORT).show();
			}

			// Any exception while dismissing is only logged, so the result toast and refresh still
			// happen.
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
