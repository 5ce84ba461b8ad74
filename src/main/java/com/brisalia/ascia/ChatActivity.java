/*
 * Shows a paged conversation with one other user, passed in as the userObject extra. ChatLoader
 * posts for one page, parses the JSON array into Message objects and places them above the
 * messages already shown. Scrolling back to the top after having scrolled away requests the next
 * page. A context menu on your own messages runs EditMessage to edit or delete one; on success, or
 * when a chat_refresh broadcast arrives while resumed, the screen restarts itself. The flags
 * isDownloading, canDownload and fullyLoaded, plus the two rescroll fields, coordinate the touch
 * handler, the loader and the scroll restore on focus change.
 */
package com.brisalia.ascia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends SherlockActivity {
	private User otherUser;
	/**
	 * Page index sent to the server: it starts at 0, is incremented before each extra load and
	 * decremented again if that load fails.
	 */
	private int page;
	private ArrayList<Message> listData = new ArrayList<Message>();
	private ChatListAdapter adapter;
	private FullHeightListView chatListView;
	private int topBarSize;
	private ScrollView mainscrollview;
	/**
	 * Only becomes true after the user has scrolled below topBarSize, so staying at the top
	 * triggers one page load rather than one per touch event.
	 */
	private boolean canDownload = false;
	/**
	 * True from onPreExecute until onPostExecute, so a second load cannot start while one is
	 * running.
	 */
	private boolean isDownloading = false;
	/**
	 * Set when the server returns an empty page; after that no further pages are requested by this
	 * instance.
	 */
	private boolean fullyLoaded = false;

	private void setupActionBar() {
		ActionBarHelper.prepareLayout(this, getSupportActionBar(), R.layout.actionbar_allitems, ActionBarHelper.MESSAGES_ACTIVE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		setContentView(R.layout.activity_chat);
		// The setup below runs only when checkIfNeedToClose returns false; the action bar and
		// content view are set up either way.
		if(!CurrentSession.checkIfNeedToClose(this)) {
			// 40dp in pixels, e.g. 80 px at density 2.0; it serves as the top-of-list threshold
			// and as the base offset when scroll position is restored.
			topBarSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
				        getResources().getDisplayMetrics());
			final ChatActivity chatActivity = this;
			
			mainscrollview = (ScrollView)findViewById(R.id.mainscrollview);
	        mainscrollview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
		        	
		        	// Returning false leaves scrolling to the ScrollView. Example with topBarSize
		        	// 80: a touch at scrollY 300 arms canDownload. A later touch at scrollY 50,
		        	// with a non-empty list, no load running and more pages left, disarms it,
		        	// bumps page and starts exactly one ChatLoader.
		        	if (mainscrollview.getScrollY() > topBarSize) {
		        		canDownload = true;
		        	}
		        	
		        	// load the next (older) page when scrolled back to the top
		        	if (mainscrollview.getScrollY() <= topBarSize && !isDownloading && listData.size() != 0) {
		        		if (!fullyLoaded) {
			        		if (canDownload) {
			        			canDownload = false;
			        			page++;
			    				new ChatLoader(chatActivity).execute();
			        		}
		        		}
		        	}
		            
					return false;
				}
	        });
	     

	        // Extras must be present and hold a User under userObject; refreshActivity relaunches
	        // with the same key.
	        otherUser = (User) getIntent().getExtras().getSerializable("userObject");
	        
	        adapter = new ChatListAdapter(this, otherUser.nickname);
			chatListView = (FullHeightListView)findViewById(R.id.chatListView);
			chatListView.setAdapter(adapter);
        	
			registerForContextMenu(chatListView);
			
			// top label
	        TextView topTextView = (TextView)findViewById(R.id.favouritesTextView);
	        topTextView.setText(getResources().getString(R.string.messages) + ": " + otherUser.nickname);
	        
	        // back button
	        ImageView backImageView = (ImageView)findViewById(R.id.backImageView);
	        backImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chatActivity.finish();
				}
			});

	        // The first page loads only with a network available; otherwise listData stays empty,
	        // and since the touch handler requires a non-empty list, no paging happens either.
	        if (NetworkChecker.checkNetworkAvailability(this)) {
	            new ChatLoader(this).execute();
	        }
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		switch(v.getId()) {
		case R.id.chatListView:
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			
			// info.id is used directly as an index into listData; the menu appears only for
			// messages you sent. Item id 1 means edit and 2 means delete, matching
			// onContextItemSelected.
			if (listData.get((int)info.id).isYours) {
				menu.setHeaderTitle(getResources().getString(R.string.menu3));
				menu.add(0, 1, 1,  getResources().getString(R.string.menu3));
				menu.add(0, 2, 2,  getResources().getString(R.string.menu2));	
			}
			break;
		}
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item){
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final long index = info.id;
		
		if(item.getItemId() == 1) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(getResources().getString(R.string.editMessage) + ":");
			
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			input.setText(listData.get((int)index).content);
			input.setSelection(input.getText().length());
			alert.setView(input);
			final ChatActivity activity = this;
			
			alert.setPositiveButton(getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton) {	
					// Unchanged text sends nothing; the keyboard is hidden on either button
					// because the dialog forces it open.
					if (!input.getText().toString().equals(listData.get((int)index).content)) {
						new EditMessage(activity, listData.get((int)index), input.getText().toString(), false).execute();
					}
					
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				}
			});
			alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				}
			});
			
			AlertDialog alertDialog = alert.create();
			// SOFT_INPUT_STATE_VISIBLE opens the keyboard as soon as the dialog is shown.
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			alertDialog.show();
		}
		else if(item.getItemId() == 2) {
			// Deleting passes empty content with delete=true, so EditMessage posts delete=1
			// instead of a content field.
			new EditMessage(this, listData.get((int)index), "", true).execute();
		}
		
		return true;
	}
	
	/**
	 * Reloads by starting a new ChatActivity for the same user and finishing this one, which drops
	 * listData and restarts paging at page 0.
	 */
	public void refreshActivity() {
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("userObject", otherUser);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		CurrentSession.checkIfNeedToClose(this);
		// Registered only while resumed and paired with the unregister in onPause, so chat_refresh
		// broadcasts sent while paused are not received.
		registerReceiver(receiver, new IntentFilter("chat_refresh"));
	}
	 
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshActivity();
		}
	};
	
	/**
	 * Number of messages the last load prepended; it is cleared only after onWindowFocusChanged
	 * has restored the scroll position.
	 */
	int needsRescrollUpdate = 0;
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// After the very first page, scroll to the bottom. The scroll is posted so it runs after
		// layout, when the full content height is known.
		if (needsRescroll) {

            final ScrollView root = (ScrollView) findViewById(R.id.mainscrollview);
            root.post(new Runnable() {
            	
                @Override
                public void run() {
                    root.fullScroll(View.FOCUS_DOWN);
                }
                
            });
			
			needsRescroll = false;
		}
		else if (needsRescrollUpdate != 0) {
			// keep the previously visible messages in place after older ones were prepended
			int scrollHeight = topBarSize;
			// Sums the measured heights of the first needsRescrollUpdate + 10 row views, starting
			// from topBarSize. For example, 20 prepended rows of 100 px with topBarSize 80 measure
			// 30 rows and scroll to 3080. If the adapter holds fewer views or a null one, it
			// returns early and keeps the count for a later focus change.
			for(int i = 0; i < needsRescrollUpdate + 10; i++) {
                if (i >= adapter.views.size()) {
                    return;
                }
				View node = adapter.views.get(i);
                if (node == null) {
                    return;
                }
				// A measure spec of 0 is UNSPECIFIED, so each row reports its natural height.
				node.measure(0, 0);
				scrollHeight += node.getMeasuredHeight();
			}
			
			needsRescrollUpdate = 0;
			mainscrollview.scrollTo(0, scrollHeight);
		}
	}
	
	/**
	 * Set when a load fills a previously empty list; cleared after the scroll to the bottom is
	 * posted.
	 */
	boolean needsRescroll = false;
	
	/**
	 * Fetches the current page off the UI thread into newList. error starts true and is cleared
	 * only after a 200 response has been parsed without an exception.
	 */
	private class ChatLoader extends AsyncTask<String, Void, Boolean> {
		private ArrayList<Message> newList = new ArrayList<Message>();
		private ProgressDialog dialog;
		private boolean error = true;
		
		
		public ChatLoader(Context context) {
			dialog = new ProgressDialog(context);
		}

		@Override
	    protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			dialog.show();
			isDownloading = true;
	    }

	    protected Boolean doInBackground(String... strings) {
			try
			{	// download
				HttpClient httpclient = new DefaultHttpClient();
		        HttpPost httppost = new HttpPost(Config.getchaturl);

		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		        // Form fields: your nickname, the other user's nickname and the page number.
		        nameValuePairs.add(new BasicNameValuePair("nickname", String.valueOf(CurrentSession.currentSession.nickname)));
		        nameValuePairs.add(new BasicNameValuePair("otherNickname", otherUser.nickname));
		        nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        HttpResponse httpresponse = httpclient.execute(httppost);
		        
		        
				StatusLine statusline = httpresponse.getStatusLine();
				if(statusline.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					httpresponse.getEntity().writeTo(out);
					out.close();
					
                    JSONArray jsonArray = new JSONArray(out.toString());

                    // An empty array means there is no older history left.
                    if (jsonArray.length() == 0) {
                        fullyLoaded = true;
                    }
                    else {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            // A message is yours when its from field equals your nickname, which
                            // also decides whose picture URL it carries. Dates use the pattern
                            // yyyy-MM-dd HH:mm:ss and content is URL-decoded as UTF-8.
                            boolean isYours = object.getString("from").equals(CurrentSession.currentSession.nickname);

                            Message message = new Message(object.getString("from"),
                                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(object.getString("date")),
                                            URLDecoder.decode(object.getString("content"), "UTF-8"),
                                            isYours, true, object.getBoolean("edited"), object.getBoolean("deleted"),
                                            isYours ? CurrentSession.currentSession.pictureurl : otherUser.pictureurl);
                            newList.add(message);
                        }
                    }
                    error = false;
				}
			}
            catch(Exception e) {
				e.printStackTrace();
			}
			
			return null;
	    }

	    protected void onPostExecute(Boolean result) {
            // Rolling page back lets the next scroll to the top request the same page again.
            if (error) {
                Toast.makeText(ChatActivity.this, getResources().getString(R.string.connectionError), Toast.LENGTH_LONG).show();
                page--;
            }
            if (newList.size() != 0) {
                // The loaded page goes first, then the previous contents: 20 shown plus 20 loaded
                // gives 40 with the loaded ones on top. An empty list before the load marks the
                // first page and requests a scroll to the bottom.
                ArrayList<Message> copyList = new ArrayList<Message>();
                for (int i = 0; i < listData.size(); i++) {
                    copyList.add(listData.get(i));
                }

                if (copyList.size() == 0) {
                    needsRescroll = true;
                }
                listData.clear();
                listData.addAll(newList);
                listData.addAll(copyList);
            }
            // Keeps exactly one null as the last entry. After later loads the old null is already
            // last, so none is added.
            if (!listData.isEmpty() && listData.get(listData.size() - 1) != null) {
                listData.add(null);
            }
			adapter.setData(listData);
            isDownloading = false;
            // Set before the dialog is dismissed. Dismissal returns window focus, and
            // onWindowFocusChanged then uses this count; zero means nothing to restore.
            needsRescrollUpdate  = newList.size();


            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            catch (Exception e) {
                Log.w("DialogDismiss", "Dialog.dismiss() crashed");
            }
	    }
	}
	
	/**
	 * Posts an edit or deletion of one of your messages. The message is identified by sender,
	 * recipient and its date, formatted with the same pattern ChatLoader parses.
	 */
	private class EditMessage extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog dialog;
		private Message message;
		private String content;
		private boolean delete;
		private Context context;
		private String result;
		
		public EditMessage(Context context, Message message, String content, boolean delete) {
			this.context = context;
			dialog = new ProgressDialog(context);
			this.message = message;
			this.content = content;
			this.delete = delete;
		}

		@Override
	    protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			dialog.show();
	    }

	    protected Boolean doInBackground(String... strings) {
			try
			{	// send
				HttpClient httpclient = new DefaultHttpClient();
		        HttpPost httppost = new HttpPost(Config.editmessageurl);

		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		        if (delete) {
		        	nameValuePairs.add(new BasicNameValuePair("delete", "1"));
		        }
		        else {
		        	// Content is URL-encoded here and then form-encoded again by the entity,
		        	// matching the URLDecoder.decode applied when messages are loaded.
		        	nameValuePairs.add(new BasicNameValuePair("content", URLEncoder.encode(content, "UTF-8")));
		        }
		        nameValuePairs.add(new BasicNameValuePair("from", CurrentSession.currentSession.nickname));
		        nameValuePairs.add(new BasicNameValuePair("to", otherUser.nickname));
		        nameValuePairs.add(new BasicNameValuePair("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(message.date)));
		        
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        HttpResponse httpresponse = httpclient.execute(httppost);
		        
		        
				StatusLine statusline = httpresponse.getStatusLine();
				if(statusline.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					httpresponse.getEntity().writeTo(out);
					out.close();
					result = out.toString();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return null;
	    }

	    protected void onPostExecute(Boolean result) {
	    	// this.result stays null after a non-200 response or an exception, so only a body of
	    	// exactly OK restarts the screen; anything else shows the connection error.
	    	if ("OK".equals(this.result))
	    		refreshActivity();
	    	else
	    		Toast.makeText(context, getResources().getString(R.string.connectionError), Toast.LENGTH_LONG).show();

	    	try {
	            if (dialog.isShowing()) {
	            	dialog.dismiss();
	            }
	        }
	        catch (Exception e) {
	            Log.w("DialogDismiss", "Dialog.dismiss() crashed");
	        }
	    }
	}
}
