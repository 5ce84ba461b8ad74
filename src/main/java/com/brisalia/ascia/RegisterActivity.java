/*
 * Lets a new user pick and crop a profile picture, enter a nickname, email and password, and
 * register with the server. The register button checks network availability and field lengths,
 * then starts RegisterNewUser. That task scales the picture, posts the fields with the picture as
 * Base64 JPEG, and reads back either an OK-prefixed JSON user or a named error code. On success
 * the user becomes the current session, LoggedInActivity is started, and this activity finishes
 * with a requestClose result. Picture selection is a two-step round trip through onActivityResult:
 * the picker result starts a crop, and the crop result fills the image view.
 */
package com.brisalia.ascia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RegisterActivity extends Activity {

	/**
	 * Request codes that tell onActivityResult which of the two picture steps has returned.
	 */
	private static final int SELECT_PICTURE = 1;
	private static final int CROP_PICTURE = 2;

	private ImageView picture;
	private FrameLayout pictureLayout;
	private TextView pictureTextView;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register);

		pictureLayout = (FrameLayout)findViewById(R.id.pictureLayout);
		pictureTextView = (TextView)pictureLayout.findViewById(R.id.pictureTextView);

		final Context currentActivityContext = this;

		final EditText nickname = (EditText)findViewById(R.id.nicknameEditText);
		final EditText email = (EditText)findViewById(R.id.emailEditText);
		final EditText password = (EditText)findViewById(R.id.passwordEditText);
		// Keeps the password field in the default typeface.
		password.setTypeface(Typeface.DEFAULT);

		picture = (ImageView)pictureLayout.findViewById(R.id.pictureImageView);

		Button registerButton = (Button)findViewById(R.id.registerButton);

		TextView policyTextView = (TextView)findViewById(R.id.policyTextView);
		policyTextView.setText(Html.fromHtml(getResources().getString(R.string.policy)));

		picture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, SELECT_PICTURE);			
			}
		});

		policyTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				new PolicyLoader.Loader(currentActivityContext).execute();			
			}
		});							

		registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {		
				if (NetworkChecker.checkNetworkAvailability(currentActivityContext))
				{
					// The checks run in this order, and only the first failing one is shown. The
					// limits are 64 characters for nickname and password and 254 for email.
					if (nickname.getText().toString().length() == 0)
						Toast.makeText(currentActivityContext, getResources().getString(R.string.inputNickname)+"!", Toast.LENGTH_SHORT).show();
					else if (nickname.getText().toString().length() > 64)
						Toast.makeText(currentActivityContext, getResources().getString(R.string.nicknameTooLong)+"!", Toast.LENGTH_SHORT).show();
					else if (email.getText().toString().length() == 0)
						Toast.makeText(currentActivityContext, getResources().getString(R.string.inputEmail)+"!", Toast.LENGTH_SHORT).show();
					else if (email.getText().toString().length() > 254)
						Toast.makeText(currentActivityContext, getResources().getString(R.string.emailTooLong)+"!", Toast.LENGTH_SHORT).show();
					else if (password.getText().toString().length() == 0)
						Toast.makeText(currentActivityContext, getResources().getString(R.string.inputPassword)+"!", Toast.LENGTH_SHORT).show();
					else if (password.getText().toString().length() > 64)
						Toast.makeText(currentActivityContext, getResources().getString(R.string.passwordTooLong)+"!", Toast.LENGTH_SHORT).show();
					else
					{	
						// The image view's drawable must be a BitmapDrawable here, or the cast
						// throws ClassCastException.
						RegisterNewUser registerTask = new RegisterNewUser(currentActivityContext, 
																			nickname.getText().toString(), 
																			password.getText().toString(), 
																			email.getText().toString(), 
																			((BitmapDrawable)picture.getDrawable()).getBitmap());
						registerTask.execute();
					}
				}
			}
		});
	}

	private class RegisterNewUser extends AsyncTask<String, Void, Boolean> {

		public String result;

		public Context context;
		public ProgressDialog dialog;

		public String nickname;
		public String password;
		public String email;
		public Bitmap picture;
		public String status;

		/**
		 * Set only for a non-200 status. The outcome shown to the user is decided from result, not
		 * from this flag.
		 */
		boolean error = false;

		public RegisterNewUser(Context context, String nickname, String password, String email, Bitmap picture) {
			this.context = context;
			dialog = new ProgressDialog(context);
			this.nickname = nickname;
			this.password = password;
			this.email = email;
			this.picture = picture;
			
			// The status text is URL-encoded once here. If encoding fails, status stays null.
			try{
				status = URLEncoder.encode(context.getResources().getString(R.string.justRegistered), "UTF-8");
			}catch(Exception e){ e.printStackTrace();}
			
			// Scales so the longer side becomes 640 while the aspect ratio is kept: 1280x960
			// becomes 640x480, and 480x960 becomes 320x640. Square images take the else branch,
			// and pictures smaller than 640 are scaled up.
			int maxSize = 640;
			int outWidth = this.picture.getWidth();
			int outHeight = this.picture.getHeight();
			
			if (outWidth > outHeight)
			{
				outWidth = maxSize;
				outHeight = (int)(((float)this.picture.getHeight()/(float)this.picture.getWidth())*outWidth);
			}
			else
			{
				outHeight = maxSize;
				outWidth = (int)(((float)this.picture.getWidth()/(float)this.picture.getHeight())*outHeight);
			}
			
			this.picture = Bitmap.createScaledBitmap(this.picture, outWidth, outHeight, true);
		}

		protected void onPreExecute(){
			dialog.setMessage(context.getResources().getString(R.string.registering));
			dialog.setCancelable(false);
			dialog.show();			
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			try	{
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(Config.registerurl);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("nickname", nickname));
				nameValuePairs.add(new BasicNameValuePair("password", password));
				nameValuePairs.add(new BasicNameValuePair("email", email));
				// The scaled picture travels as a Base64 JPEG string inside the URL-encoded form
				// body.
				nameValuePairs.add(new BasicNameValuePair("picture", imgToBase64(this.picture)));
				nameValuePairs.add(new BasicNameValuePair("status", status));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse httpresponse = httpclient.execute(httppost);
				StatusLine statusLine = httpresponse.getStatusLine();              
				if (statusLine.getStatusCode() == 200) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					httpresponse.getEntity().writeTo(out);
					out.close();

					result = out.toString();
				} else{
					// For a non-200 reply the status code becomes the result, for example "500",
					// which onPostExecute shows inside the connection error message. An exception
					// leaves result null.
					result = String.valueOf(statusLine.getStatusCode());
					error = true;
				}

			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			return null;
		}

		protected void onPostExecute(Boolean b) {
			// A null result, which comes from an exception, becomes empty and so falls through to
			// the generic connection error with empty brackets.
			if (result == null)
				result = "";
			if (result.startsWith("OK")) {
				Toast.makeText(context, context.getResources().getString(R.string.registered)+"!", Toast.LENGTH_LONG).show();
				// Strips the two-letter OK prefix, so "OK{...}" leaves the JSON user object.
				result = result.substring(2);

				User newUser;
				try{
					JSONObject json_data = new JSONObject(result);
					newUser = new User(json_data.getInt("id"), 
							json_data.getString("nickname"), 
							json_data.getString("pictureurl"), 
							json_data.getString("email"), 
							json_data.getString("phone"), 
							json_data.getString("facebook"), 
							json_data.getString("status"), 
							json_data.getString("aboutme"), 
							json_data.getBoolean("infoVisibleToAll"), 
							json_data.getString("images"), 
							(float)json_data.getDouble("lastLatitude"), 
							(float)json_data.getDouble("lastLongitude"), 
							(float)json_data.getDouble("lastAccuracy"),
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(json_data.getString("lastLocUpdateTime")), 
							true);
					
					// The new user is marked online in the constructor call above, and position is
					// enabled here, before the user becomes the session.
					newUser.enabledPos = true;
					
					CurrentSession.setSession(context, newUser, false);

					Intent intent = new Intent(RegisterActivity.this, LoggedInActivity.class);
					intent.putExtra("justRegistered", true);						
					context.startActivity(intent);

					// Inside this block the local Intent shadows the result string, which is why
					// the branches below read this.result. It passes requestClose true back to the
					// activity that started this one.
					Intent result = new Intent();
					result.putExtra("requestClose", true);	
					
					((Activity)context).setResult(Activity.RESULT_OK, result);	
					((Activity)context).finish();
					((Activity)context).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

				} catch(Exception e) {
					e.printStackTrace();
					Toast.makeText(context, context.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
				}
			} 
			else if (this.result.equals("NICKNAME_TAKEN")) {
				Toast.makeText(context, context.getResources().getString(R.string.nicknameTaken), Toast.LENGTH_LONG).show();
			}
			else if (this.result.equals("EMAIL_TAKEN")) {
				Toast.makeText(context, context.getResources().getString(R.string.emailTaken), Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(context, context.getResources().getString(R.string.connectionError)+"("+this.result+")", Toast.LENGTH_LONG).show();
				Log.w("Register", "Error: "+this.result);
			} 
			
			// Wrapped so that a failure to dismiss only logs a warning instead of crashing after
			// the activity has finished.
			try{
				if (dialog.isShowing())
					dialog.dismiss();
			} catch(Exception e)
			{
				Log.w("DialogDismiss", "Dialog.dismiss() crashed");
			}		
		}
	}

	public String imgToBase64(Bitmap image)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Compresses to JPEG at quality 100, then encodes with Base64.DEFAULT, which also inserts
		// line breaks into the encoded text.
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] b = baos.toByteArray();
		return Base64.encodeToString(b, Base64.DEFAULT);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
		// Request codes other than the two picture steps are ignored, and a cancelled pick or crop
		// leaves the current picture in place.
		switch(requestCode) { 
		case SELECT_PICTURE:
			if(resultCode == RESULT_OK){  
				Uri selectedImage = imageReturnedIntent.getData();

				// Crop the picked image to a square
				startActivityForResult(CropImageHelper.getCropIntent(this, selectedImage), CROP_PICTURE);
			}
			break;
		case CROP_PICTURE:
			if(resultCode == RESULT_OK){  
				Bitmap selectedImage = CropImageHelper.getCroppedBitmap(this);
				// The saved crop is removed only after its bitmap has been read.
				CropImageHelper.removeSaved(this);
				picture.setImageBitmap(selectedImage);
			}
			break;
		}
		
	}
}
