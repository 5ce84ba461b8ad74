/*
 * Fetches a text document with an empty POST to Config.terms on a background thread, then shows it
 * in a scrollable alert dialog with a close button. Loader blocks the screen with a progress
 * dialog meanwhile. doInBackground writes the shared result field and onPostExecute reads it, so
 * the dialog always opens, whether it shows the body, a status code or the connection error text.
 */
package com.brisalia.ascia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class PolicyLoader {

	public static class Loader extends AsyncTask<String, Void, Boolean> {

		public Context context;
		public ProgressDialog dialog;
		
		/**
		 * Holds the body on status 200, the status code as text otherwise (e.g. "404"), or the
		 * connection error string after an exception.
		 */
		public String result;
		
		public Loader(Context context) {
			this.context = context;
			dialog = new ProgressDialog(context);
		}
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(context.getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			dialog.show();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			
			try{
				HttpClient httpclient = new DefaultHttpClient();
				
				HttpPost httppost = new HttpPost(Config.terms);
			    HttpResponse httpresponse = httpclient.execute(httppost);
			    
			    StatusLine statusline = httpresponse.getStatusLine();
			    
		        if(statusline.getStatusCode() == HttpStatus.SC_OK){
		            ByteArrayOutputStream out = new ByteArrayOutputStream();
		            httpresponse.getEntity().writeTo(out);
		            out.close();

		            // ByteArrayOutputStream.toString decodes the bytes with the platform's default
		            // charset.
		            result = out.toString();
		        } else {
		        	result = String.valueOf(statusline.getStatusCode());
		        }
			    
			}
			catch(Exception e){
				e.printStackTrace();
				result = context.getResources().getString(R.string.connectionError);
			}
			
			return null;
		}
		
	    @Override
	    protected void onPostExecute(final Boolean success) {
          
			AlertDialog.Builder adialog = new AlertDialog.Builder(context);

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ScrollView sc = (ScrollView) inflater.inflate(R.layout.policylayout,null);

			RelativeLayout rl = (RelativeLayout)sc.findViewById(R.id.layout);
			TextView myMsg = (TextView)rl.findViewById(R.id.textview);

			// Converts 10 dp to pixels: density 1.5 gives 15 px and density 2.625 gives 26.25,
			// which rounds to 26 px.
			float scale = context.getResources().getDisplayMetrics().density;

			int dps = 10;
			int pixels = Math.round(scale * dps);

			myMsg.setPadding(pixels, pixels, pixels, pixels);
			myMsg.setText(result);

	        adialog.setView(sc);       
	        // A null listener means the button only closes the dialog.
	        adialog.setPositiveButton(context.getResources().getString(R.string.close), null);
	        adialog.create().show();
		        
			// The progress dialog is dismissed only after the result dialog is shown; an exception
			// while dismissing is just logged.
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
