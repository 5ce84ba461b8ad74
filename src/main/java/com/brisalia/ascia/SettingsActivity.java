/*
 * Settings screen that, once the session check passes, wires buttons to open the change-info
 * screen, change the password, edit three sound flags, log out, load the policy and toggle who can
 * see the user's info. Each server change runs as its own AsyncTask: it shows a non-cancelable
 * progress dialog, posts the session id and nickname plus its own fields as a form to a Config
 * URL, and reports back through fields that onPostExecute reads. The infoVisibleToAll field is
 * shared. GetInfoVisibility loads it at creation, the visibility button flips it before
 * ChangeInfoVisibility sends it, and that task flips it back when the change is not confirmed.
 */
package com.brisalia.ascia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SettingsActivity extends SherlockActivity {

	/**
	 * Current visibility state shown on infoVisibilityButton's label; written on
	 * GetInfoVisibility's background thread and read on ChangeInfoVisibility's background thread.
	 */
	private boolean infoVisibleToAll;
	private Button infoVisibilityButton;
	
	private void setupActionBar() {
		// Called before setContentView, so the action bar is prepared before the settings layout
		// is inflated.
		ActionBarHelper.prepareLayout(this, getSupportActionBar(),R.layout.actionbar_allitems,ActionBarHelper.NONE_ACTIVE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setupActionBar();
		setContentView(R.layout.activity_settings);
		// Listeners and the initial visibility load are set up only when checkIfNeedToClose
		// returns false; otherwise the buttons keep no handlers.
		if(!CurrentSession.checkIfNeedToClose(this)){
			Button changeInfoButton = (Button)findViewById(R.id.changeInfoButton);
			changeInfoButton.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(SettingsActivity.this,ChangeInfoActivity.class);
					startActivity(intent);				
				}
			});
			
			Button changePasswordButton = (Button)findViewById(R.id.changePasswordButton);
			// Captured so the nested listeners and dialog builders can use the activity as their
			// Context.
			final Context activity = this;
			changePasswordButton.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View view) {
					//show dialog, input new password, press Change
					AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
					dialog.setMessage(activity.getResources().getString(R.string.inputNewPassword)+":");					
					// The input field is the dialog's only view; its text is read when the
					// positive button is pressed, not when the dialog opens.
					final EditText input = new EditText(activity);
					dialog.setView(input);
					dialog.setPositiveButton(activity.getResources().getString(R.string.change),
							new DialogInterface.OnClickListener() {							
								@Override
								public void onClick(DialogInterface arg0, int arg1) {									
									// Connectivity is checked at confirm time; without a network
									// the dialog simply closes and no task or message follows.
									boolean isNetworkAvailable = NetworkChecker.checkNetworkAvailability(activity);
									if(isNetworkAvailable){
										ChangePassword changePassword = new ChangePassword(activity,input.getText().toString());
										changePassword.execute();										
									}									
								}
							});
					dialog.setNegativeButton(activity.getResources().getString(R.string.cancel),null);
					dialog.show();									
				}
			});
			
			Button changeSoundButton = (Button)findViewById(R.id.changeSoundButton);
			changeSoundButton.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View view) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
					dialog.setMessage(activity.getResources().getString(R.string.soundSettings)+":");					
					LinearLayout layout = new LinearLayout(activity);
					layout.setOrientation(LinearLayout.VERTICAL);
					final CheckBox peopleCheckbox = new CheckBox(activity);
					peopleCheckbox.setText(activity.getResources().getString(R.string.closestPeople));
					// Each checkbox starts from the matching session flag, so the dialog shows the
					// last state the server confirmed.
					peopleCheckbox.setChecked(CurrentSession.getSession(activity).playSoundPeople);
					final CheckBox favouritesCheckbox = new CheckBox(activity);
					favouritesCheckbox.setText(activity.getResources().getString(R.string.newFriendRequest));
					favouritesCheckbox.setChecked(CurrentSession.getSession(activity).playSoundFavourites);
					final CheckBox messagesCheckbox = new CheckBox(activity);
					messagesCheckbox.setText(activity.getResources().getString(R.string.newMessage));
					messagesCheckbox.setChecked(CurrentSession.getSession(activity).playSoundMessages);
					layout.addView(peopleCheckbox);
					layout.addView(favouritesCheckbox);
					layout.addView(messagesCheckbox);
					dialog.setView(layout);
					dialog.setPositiveButton(activity.getResources().getString(R.string.close),
							new DialogInterface.OnClickListener() {							
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									boolean isNetworkAvailable = NetworkChecker.checkNetworkAvailability(activity);
									if(isNetworkAvailable){
										// Checkbox states are read only on Close; the session
										// flags change later, in
										// ChangeSoundSettings.onPostExecute, so Cancel or a failed
										// request leaves them as they were.
										ChangeSoundSettings change = new ChangeSoundSettings(activity,peopleCheckbox.isChecked(),
												favouritesCheckbox.isChecked(),messagesCheckbox.isChecked());
										change.execute();
									}									
								}
							});
					dialog.setNegativeButton(activity.getResources().getString(R.string.cancel),null);
					dialog.show();	
				}
			});	
			
			Button logoutButton = (Button)findViewById(R.id.logoutButton);
			logoutButton.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View view) {					
					// The session is cleared before finish so that the logout takes effect before
					// this screen closes.
					CurrentSession.logout(activity);
					finish();					
				}
			});	
			
			Button policyButton = (Button)findViewById(R.id.policyButton);
			policyButton.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View view) {
					// Unlike the other server actions here, no network check precedes this task.
					PolicyLoader.Loader loader = new PolicyLoader.Loader(activity);
					loader.execute();					
				}
			});	
			
			// The task starts before infoVisibilityButton is assigned, but its onPostExecute runs
			// on the UI thread only after onCreate returns, so the button field is set by the time
			// the label is written.
			GetInfoVisibility getInfoVisibility = new GetInfoVisibility(this);
			getInfoVisibility.execute();
			infoVisibilityButton = (Button)findViewById(R.id.infoVisibilityButton);
			infoVisibilityButton.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View view) {
					boolean isNetworkAvailable = NetworkChecker.checkNetworkAvailability(activity);
					if(isNetworkAvailable){
						// The flag is flipped before sending, so the task posts the new value;
						// e.g. false becomes true and "true" is sent, and if the server does not
						// confirm, ChangeInfoVisibility flips it back to false and leaves the
						// label unchanged.
						infoVisibleToAll = !infoVisibleToAll;
						ChangeInfoVisibility changeInfoVisibility = new ChangeInfoVisibility(activity);
						changeInfoVisibility.execute();
					}
				}
			});	
		}	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The session check is repeated each time the screen returns to the foreground; its
		// boolean result is not used here.
		CurrentSession.checkIfNeedToClose(this);
	}
	
	/**
	 * Fetches the current visibility setting once, when the screen is created, and sets the button
	 * label from it.
	 */
	private class GetInfoVisibility extends AsyncTask<String, Void, Boolean> {
		public ProgressDialog dialog;
		private Context context;
		/**
		 * Stays false on a non-200 status, a network exception or an unparsable body, which
		 * selects the connection-error toast.
		 */
		private boolean loaded = false;
		
	    public GetInfoVisibility(Context context){
	    	dialog = new ProgressDialog(context);
	    	this.context = context;
	    }
	    
	    protected void onPreExecute() {
	        dialog.setMessage(context.getResources().getString(R.string.loading));
	        dialog.setCancelable(false);
	        dialog.show();	        
	    }	    
		
		@Override
		protected Boolean doInBackground(String... arg0) {
			try{
		           HttpClient httpclient = new DefaultHttpClient();
		           HttpPost httppost = new HttpPost(Config.getinfovisibilityurl);		           
				   List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				   nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(CurrentSession.currentSession.id)));
				   nameValuePairs.add(new BasicNameValuePair("nickname", CurrentSession.currentSession.nickname));	           			
				   httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));		           
		           HttpResponse httpresponse = httpclient.execute(httppost);
		           StatusLine statusline = httpresponse.getStatusLine();
		           if(statusline.getStatusCode()==200){
		                ByteArrayOutputStream out = new ByteArrayOutputStream();
		                httpresponse.getEntity().writeTo(out);
		                out.close();
		                // The body is trimmed before parsing, so "1\n" gives 1 and sets the flag
		                // true; "0" or any other integer sets it false, and a non-numeric body
		                // throws NumberFormatException, caught below with loaded still false.
		                int value = Integer.parseInt(out.toString().trim());
		                if(value==1)
		                	infoVisibleToAll = true;
		                else
		                	infoVisibleToAll = false;
		                loaded = true;
		            }
		       	}catch(Exception e){       		
		            e.printStackTrace();
		        }					
			return null;
		}
		
	    protected void onPostExecute(Boolean result) {	    	    			
	    	// A failed load shows the error toast and leaves the button text as the layout set it.
	    	if(!loaded)
	    		Toast.makeText(context, context.getResources().getString(R.string.connectionError), Toast.LENGTH_LONG).show();
	    	else if(infoVisibleToAll)
	    		infoVisibilityButton.setText(context.getResources().getString(R.string.myInfoShownToAll));
	    	else
	    		infoVisibilityButton.setText(context.getResources().getString(R.string.myInfoShownToFriends));
	        try{
	            if (dialog.isShowing()) {
	                dialog.dismiss();
	            }
	        } catch (Exception e) {
	            Log.w("DialogDismiss","Dialog.dismiss() crashed");
	        }	        
	    }
	}
	
	private class ChangeInfoVisibility extends AsyncTask<String, Void, Boolean> {		
	
		private ProgressDialog dialog;		
		private Context context;
		private boolean changed = false;
		
	    public ChangeInfoVisibility(Context context){	    	
	    	dialog = new ProgressDialog(context);
	    	this.context = context;
	    }
	    
	    protected void onPreExecute() {
	        dialog.setMessage(context.getResources().getString(R.string.loading));
	        dialog.setCancelable(false);
	        dialog.show();	        
	    }	    
		
		@Override
		protected Boolean doInBackground(String... arg0) {
			try{
		           HttpClient httpclient = new DefaultHttpClient();
		           HttpPost httppost = new HttpPost(Config.changeinfovisibilityurl);
		           
		           List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		           nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(CurrentSession.currentSession.id)));
		           nameValuePairs.add(new BasicNameValuePair("nickname", CurrentSession.currentSession.nickname));
		           // String.valueOf sends "true" or "false" here, whereas the sound task encodes
		           // its flags as "1" or "0".
		           nameValuePairs.add(new BasicNameValuePair("infoVisibleToAll",String.valueOf(infoVisibleToAll)));
		           
		           httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		           HttpResponse httpresponse = httpclient.execute(httppost);
		           StatusLine statusline = httpresponse.getStatusLine();
		           if(statusline.getStatusCode()==200){
		                ByteArrayOutputStream out = new ByteArrayOutputStream();
		                httpresponse.getEntity().writeTo(out);
		                out.close();		                		               
		                // Only a body exactly equal to "OK" counts; "OK\n" or "OK sent" does not,
		                // unlike the startsWith check in RemindPasswordActivity.
		                changed = "OK".equals(out.toString());
		            }
		       	}catch(Exception e){       		
		            e.printStackTrace();
		        }
			return null;
		}
		
	    protected void onPostExecute(Boolean result) {	    	   	    	
	    	if(!changed){
	    		// Undoes the flip made by the button's click handler, so the field again matches
	    		// the label still shown.
	    		infoVisibleToAll = !infoVisibleToAll;
	    		Toast.makeText(context, context.getResources().getString(R.string.connectionError), Toast.LENGTH_LONG).show();
	    	}
	    	else if(infoVisibleToAll)
	    		infoVisibilityButton.setText(context.getResources().getString(R.string.myInfoShownToAll));
	    	else
	    		infoVisibilityButton.setText(context.getResources().getString(R.string.myInfoShownToFriends));
	        try{
	            if (dialog.isShowing()) {
	                dialog.dismiss();
	            }
	        } catch (Exception e) {
	            Log.w("DialogDismiss","Dialog.dismiss() crashed");
	        }	        
	    }
	}
	
	private class ChangePassword extends AsyncTask<String, Void, Boolean> {
		
		/**
		 * result holds the response body on a 200, the numeric status otherwise, and stays null if
		 * an exception is thrown; onPostExecute reads it as this.result because its parameter has
		 * the same name.
		 */
		private String password,result;
		
		private Context context;
		
		private ProgressDialog dialog;
		
		public ChangePassword(Context context,String password){
			this.context = context;
			dialog = new ProgressDialog(context);
			this.password = password;
		}
	
	    protected void onPreExecute() {
	        dialog.setMessage(context.getResources().getString(R.string.loading));
	        dialog.setCancelable(false);
	        dialog.show();	        
	    }
		
		@Override
		protected Boolean doInBackground(String... arg0) {
			try{
		           HttpClient httpclient = new DefaultHttpClient();
		           HttpPost httppost = new HttpPost(Config.changepasswordurl);
		           
		           List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		           nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(CurrentSession.currentSession.id)));
		           nameValuePairs.add(new BasicNameValuePair("nickname", CurrentSession.currentSession.nickname));
		           nameValuePairs.add(new BasicNameValuePair("password", password));	           
		           httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		           
		           HttpResponse httpresponse = httpclient.execute(httppost);
		           StatusLine statusline = httpresponse.getStatusLine();
		           if(statusline.getStatusCode()==200){
		                ByteArrayOutputStream out = new ByteArrayOutputStream();
		                httpresponse.getEntity().writeTo(out);
		                out.close();
		                result = out.toString();
		            }
		            else
		            	result = String.valueOf(statusline.getStatusCode());
		       	}catch(Exception e){       		
		            e.printStackTrace();
		        }					
			return null;
		}
		
	    protected void onPostExecute(Boolean result) {
	    	// Success requires a body of exactly "OK"; anything else, including a null result,
	    	// takes the failure branch.
	    	if("OK".equals(this.result)){
	    		Toast toast = Toast.makeText(context, context.getResources().getString(R.string.passwordChanged)+"!", Toast.LENGTH_SHORT);
	        	toast.show();
	    	}
	    	else{
	    		// The stored result is shown in parentheses: status 500 gives the
	    		// passwordNotChanged text followed by "(500)!", and a null result is concatenated
	    		// as "(null)!".
	    		Toast toast = Toast.makeText(context, context.getResources().getString(R.string.passwordNotChanged)+"("+this.result+")!", Toast.LENGTH_SHORT);
	        	toast.show();
	    	}
	        try{
	            if (dialog.isShowing()) {
	                dialog.dismiss();
	            }
	        } catch (Exception e) {
	            Log.w("DialogDismiss","Dialog.dismiss() crashed");
	        }	        
	    }
	}
	
	private class ChangeSoundSettings extends AsyncTask<String, Void, Boolean> {		
		
		private Context context;	
		
		private ProgressDialog dialog;
		
		/**
		 * Snapshot of the three checkbox states taken when the dialog's Close button was pressed.
		 */
		private boolean people,favourites,messages;
		private boolean changed = false;
		
		public ChangeSoundSettings(Context context,boolean people,boolean favourites,boolean messages){	
			dialog = new ProgressDialog(context);
			this.context = context;
			this.people = people;
			this.favourites = favourites;
			this.messages = messages;
		}
		
	    protected void onPreExecute() {
	        dialog.setMessage(context.getResources().getString(R.string.loading));
	        dialog.setCancelable(false);
	        dialog.show();	        
	    }	    
		
		@Override
		protected Boolean doInBackground(String... arg0) {
			try{
		           HttpClient httpclient = new DefaultHttpClient();
		           HttpPost httppost = new HttpPost(Config.changesoundsettingsurl);
		           
		           List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		           nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(CurrentSession.currentSession.id)));
		           nameValuePairs.add(new BasicNameValuePair("nickname", CurrentSession.currentSession.nickname));
		           // Each flag is encoded as "1" for checked and "0" for unchecked.
		           nameValuePairs.add(new BasicNameValuePair("people", (people ? "1" : "0")));
		           nameValuePairs.add(new BasicNameValuePair("favourites", (favourites ? "1" : "0")));
		           nameValuePairs.add(new BasicNameValuePair("messages", (messages ? "1" : "0")));
		           
		           httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		           
		           HttpResponse httpresponse = httpclient.execute(httppost);
		           StatusLine statusline = httpresponse.getStatusLine();
		           if(statusline.getStatusCode()==200){
		                ByteArrayOutputStream out = new ByteArrayOutputStream();
		                httpresponse.getEntity().writeTo(out);
		                out.close();		                		               
		                // As in ChangeInfoVisibility, only a body exactly equal to "OK" marks the
		                // change as accepted.
		                changed = "OK".equals(out.toString());
		            }
		       	}catch(Exception e){       		
		            e.printStackTrace();
		        }					
			return null;
		}
		
	    protected void onPostExecute(Boolean result) {	 
	    	if(changed){
	    		// Session flags are written only after the server confirms, so a failed request
	    		// keeps the old values and the next dialog shows the old state.
	    		CurrentSession.getSession(context).playSoundPeople = people;
	    		CurrentSession.getSession(context).playSoundFavourites = favourites;
	    		CurrentSession.getSession(context).playSoundMessages = messages;
	    	}
	    	else
	    		Toast.makeText(context, context.getResources().getString(R.string.connectionError), Toast.LENGTH_LONG).show();
	        // Any exception from dismissing the dialog is logged as a warning so that it does not
	        // propagate from onPostExecute.
	        try{
	            if (dialog.isShowing()) {
	                dialog.dismiss();
	            }
	        } catch (Exception e) {
	            Log.w("DialogDismiss","Dialog.dismiss() crashed");
	        }	        
	    }
	}
}
