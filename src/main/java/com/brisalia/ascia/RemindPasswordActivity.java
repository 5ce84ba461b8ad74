/*
 * Lets a user ask the server to send a password reminder for an email address. Clicking the remind
 * button checks connectivity through NetworkChecker and, only when a network is available, starts
 * a RemindPassword task with the typed email. The task shows a non-cancelable progress dialog,
 * posts the email as a form field on a background thread, and records the outcome in two flags.
 * onPostExecute reads those flags on the UI thread to pick one of three toasts, then dismisses the
 * dialog.
 */
package com.brisalia.ascia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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

public class RemindPasswordActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remind_password);
		final EditText emailEditText = (EditText)findViewById(R.id.emailEditText);
		Button remindButton = (Button)findViewById(R.id.remindButton);
		// Kept in a local so the anonymous listener can pass the activity as a Context, since
		// inside the listener this refers to the listener itself.
		final Context activity = this;
		remindButton.setOnClickListener(new View.OnClickListener() {		
			
			
			@Override
			public void onClick(View v) {
				boolean isNetworkAvailable = NetworkChecker.checkNetworkAvailability(activity);
				if(isNetworkAvailable){
					// The email is read at click time, and each click builds a new task because an
					// AsyncTask instance can be executed only once.
					RemindPassword loader = new RemindPassword(activity,emailEditText.getText().toString());
					loader.execute();
				}				
			}
		});
		
	}
	
	private class RemindPassword extends AsyncTask<String, Void, Boolean> {		
		
		private String email;
		
		private Context context;		
	
		private ProgressDialog dialog;
		
		public RemindPassword(Context context,String email){		
			this.email = email;
			this.context = context;
			dialog = new ProgressDialog(context);			
		}
				
		/**
		 * sent starts false and failed starts true, so a non-200 status or any exception in
		 * doInBackground leaves the pair meaning a connection error.
		 */
		private boolean sent = false;	
		private boolean failed = true;
		
	    protected void onPreExecute() {
	        dialog.setMessage(context.getResources().getString(R.string.loading));
	        dialog.setCancelable(false);
	        dialog.show();	        
	    }
		
		@Override
		protected Boolean doInBackground(String... arg0) {
			try{
		           HttpClient httpclient = new DefaultHttpClient();
		           HttpPost httppost = new HttpPost(Config.remindpasswordurl);
		           
		           List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		           nameValuePairs.add(new BasicNameValuePair("email", email));	           
		           httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		           
		           HttpResponse httpresponse = httpclient.execute(httppost);
		           StatusLine statusline = httpresponse.getStatusLine();
		           if(statusline.getStatusCode()==200){
		                ByteArrayOutputStream out = new ByteArrayOutputStream();
		                httpresponse.getEntity().writeTo(out);
		                out.close();
		                
		                String responseString = out.toString();		             
		                failed = false;
		                // A 200 body beginning with OK, such as "OK" or "OK sent", marks the
		                // reminder as sent; any other body, e.g. "NO", leaves sent false with
		                // failed false, which shows the no-such-email toast.
		                if(responseString.startsWith("OK")){
		                	sent = true;
		                }
		                else
		                	sent = false;
		            }
		       	}catch(Exception e){       		
		            e.printStackTrace();
		        }					
			// The result is always null; onPostExecute decides from the sent and failed fields
			// instead of its argument.
			return null;
		}
		
	    protected void onPostExecute(Boolean result) {	  
	    	if(sent){
	    		Toast toast = Toast.makeText(context, context.getResources().getString(R.string.remindSent)+"!", Toast.LENGTH_LONG);
	        	toast.show();	 
	    	}	    	
	    	else if(failed){
	    		Toast.makeText(context, context.getResources().getString(R.string.connectionError), Toast.LENGTH_LONG).show();
	    	}
	    	else{
	    		Toast toast = Toast.makeText(context, context.getResources().getString(R.string.noSuchEmail)+"!", Toast.LENGTH_LONG);
	        	toast.show();
	    	}
	        // Any exception from dismissing the dialog is logged as a warning instead of
	        // propagating out of onPostExecute.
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
