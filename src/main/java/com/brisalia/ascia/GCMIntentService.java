package com.brisalia.ascia;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;


/**
 * Handles intents passed on by GCMBroadcastReceiver, on the IntentService worker thread, and must
 * release its wake lock at the end.
 */
public class GCMIntentService extends IntentService{
	private static final int FRIEND_REQUEST = 2;
	private static final int NEW_MESSAGE = 1;
	public static final int MESSAGES_ID = 1;
	public static final int FAVOURITES_ID = 2;
	
	
	public GCMIntentService() {
		super("GCMIntentService");
	 }

	@Override    
	protected void onHandleIntent(Intent intent) {
		
		//start the location alarm if it is not already set
		Intent alarmIntent =  new Intent(this, LocationUpdateReceiver.class); 
		boolean alarmUp = (PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE) != null);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (!alarmUp){
			AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
			// Fires first right away, then every 1000*60*2 = 120000 ms (2 minutes), waking the
			// device; request code 0 and this intent identify the alarm.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), 1000*60*2, pendingIntent); //getTimeInMillis
		}
		
		//get GCM message
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		
		if(!extras.isEmpty()){ //no need for additional checks
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				
				try {
					//decoding subcontent from the message
					String content = extras.getString("content");
					JSONObject jsonobj = new JSONObject(content);
					String msgreceiver = jsonobj.getString("receiver");
				
					//check if the msg is for current user (app)
					boolean receiverOk = false;
					// Messages addressed to another nickname are only logged.
					if (msgreceiver.equals(CurrentSession.getSession(this).nickname))
						receiverOk = true;
					
					//if it is ok, then proceed with GCM message
					if (receiverOk){
					
						// 1 is a new message and 2 a friend request; any other value does nothing.
						int type = jsonobj.getInt("message"); // get message type of the comming GCM msg
	
						//create all required framework objects
						ActivityManager activitymanager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	 
						if (type == NEW_MESSAGE){ //if received new message
							String sender = jsonobj.getString("sender"); 
							Intent messagesIntent = new Intent(this, MessagesActivity.class);
							messagesIntent.putExtra("from_notification", true);
							
							//show notification only if MessagesActivity is not on top
							List< RunningTaskInfo > taskInfo = activitymanager.getRunningTasks(1); 
							// getRunningTasks(1) gives the front task; if the screen is already on
							// top, no notification is shown, but the refresh broadcast below still
							// goes out.
							if(!taskInfo.get(0).topActivity.getClassName().equals(MessagesActivity.class.getName())){
						
								//create notification builder with required parameters
								NotificationCompat.Builder builder =  new NotificationCompat.Builder(this)
											.setSmallIcon(R.drawable.notification)
											.setContentTitle(getResources().getString(R.string.newMessage2))
											.setContentText(sender);
								
								 if (CurrentSession.getSession(this).playSoundMessages) {
									builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI); //sound
									Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE); //vibration
									// Vibration (500 ms) comes only with the sound setting for
									// messages; friend requests never vibrate.
									v.vibrate(500); 
								 }
								 
								TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
								stackBuilder.addNextIntent(messagesIntent);
								PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
								builder.setContentIntent(resultPendingIntent);
								
								@SuppressWarnings("deprecation")
								Notification notification = builder.build();
								// Assigning replaces any flags set by the builder. Auto cancel
								// removes the notification on tap; alert once keeps an update from
								// sounding again. The fixed MESSAGES_ID makes a new message
								// replace the previous notification.
								notification.flags=Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE; //auto cancelling, alert only once
								
								//show notification
								notificationManager.notify(MESSAGES_ID, notification);
							}
							
							// Sent for every new message so an open chat screen can reload;
							// receivers must filter on the "chat_refresh" action.
							Intent chatIntentRefresh = new Intent("chat_refresh"); //be sure to call getAction in BroadCastReceiver
							chatIntentRefresh.putExtra("sender", sender); 
							sendBroadcast(chatIntentRefresh);
						}
						else if (type == FRIEND_REQUEST){
							String sender = jsonobj.getString("sender"); 
							
							Intent favouritesIntent = new Intent(this, FavouritesActivity.class);
							favouritesIntent.putExtra("from_notification", true);
							
							//show notification only if FavouritesActivity is not on top
							List< RunningTaskInfo > taskInfo = activitymanager.getRunningTasks(1); 
							if(!taskInfo.get(0).topActivity.getClassName().equals(FavouritesActivity.class.getName())){
							
								//create notification builder with required parameters
								NotificationCompat.Builder builder =  new NotificationCompat.Builder(this)
											.setSmallIcon(R.drawable.notification)
											.setContentTitle(getResources().getString(R.string.newRequest))
											.setContentText(sender);
								
								if (CurrentSession.getSession(this).playSoundFavourites) {
									builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI); //sound
								}

								TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
								stackBuilder.addNextIntent(favouritesIntent);
								PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
								builder.setContentIntent(resultPendingIntent);
								
								@SuppressWarnings("deprecation")
								Notification notification = builder.build(); 
								notification.flags=Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE; //cancelling, alert only once
								
								//show notification
								notificationManager.notify(FAVOURITES_ID, notification);
							}
						}
					}
					else { //we got notification for different user
						Log.d("GCMIntentService", "got message, but it's for " + msgreceiver);
					}
				
				} catch (Exception e) {
					// Errors are only printed, so execution always reaches the wake lock release.
					e.printStackTrace();
				}
			}	
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GCMBroadcastReceiver.completeWakefulIntent(intent);        
		
	}
}
