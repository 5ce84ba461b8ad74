/*
 * Sends one chat message in the background, with a non-cancellable progress dialog during the POST
 * and a toast with the outcome afterwards. A caller builds SendMessage with sender, recipient and
 * text and calls execute. The verdict passes from doInBackground to onPostExecute through the
 * resultok field, not through the task's return value, which is always null.
 */
package com.brisalia.ascia;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MessageSender {

	public static class SendMessage extends AsyncTask<String, Void, Boolean> {

		protected Context context;
		protected ProgressDialog dialog;
		/**
		 * Stays false unless the reply is status 200 with a body of exactly OK. Any exception also
		 * leaves it false, so the toast then says the message was not sent.
		 */
		protected boolean resultok = false;
		private String from, to, message;

		public SendMessage(Context context, String from, String to, String message) {
			this.context = context;
			dialog = new ProgressDialog(context);
			this.from = from;
			this.to = to;
			this.message = message;
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(context.getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... args) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(Config.sendmessageurl);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("from", from));
				nameValuePairs.add(new BasicNameValuePair("to", to));
				// The text is URL-encoded here and encoded again by the form entity, so the
				// server's decoded field still holds URL-encoded text. MessagesActivity decodes
				// content with URLDecoder when it reads it back.
				nameValuePairs.add(new BasicNameValuePair("content", URLEncoder.encode(message, "UTF-8")));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse httpresponse = httpclient.execute(httppost);
				StatusLine statusline = httpresponse.getStatusLine();
				// A non-200 status skips reading the body and leaves resultok false.
				if (statusline.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					httpresponse.getEntity().writeTo(out);
					out.close();
					resultok = "OK".equals(out.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (resultok) {
				Toast.makeText(context, context.getResources().getString(R.string.messageSent) + "!", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, context.getResources().getString(R.string.messageNotSent) + "!", Toast.LENGTH_SHORT).show();
			}
			// If dismiss throws, as it can after the activity's window has gone, the error is only
			// logged and the toast has already been shown.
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
