/*
 * Lets the logged-in user edit phone, Facebook and about-me text and manage a grid of profile
 * images, keeping every change on the server. On creation GetInfo loads the current values and
 * image URLs. Tapping the trailing empty cell starts a pick-then-crop flow whose JPEG is uploaded,
 * tapping an image offers to remove it, and Save posts the three fields. Every request goes
 * through the static post helper with the session pairs first, and each ChangeInfo either finishes
 * the screen or reloads it through GetInfo.
 */
package com.brisalia.ascia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeInfoActivity extends SherlockActivity {

	/**
	 * Request codes that let onActivityResult tell the gallery pick apart from the crop that
	 * follows it.
	 */
	private static final int SELECT_PICTURE = 1;
	private static final int CROP_PICTURE = 2;

	private EditText phoneEditText, facebookEditText, aboutmeEditText;
	private ImagesGridAdapter adapter;
	/**
	 * Passed to the adapter as the same list object; after a load it holds the server's image URLs
	 * followed by one null, which stands for the add-image cell.
	 */
	private final ArrayList<String> images = new ArrayList<String>();

	private void setupActionBar() {
		ActionBarHelper.prepareLayout(this, getSupportActionBar(), R.layout.actionbar_allitems, ActionBarHelper.NONE_ACTIVE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		setContentView(R.layout.activity_change_info);
		// When the session check says the screen must close, onCreate stops here, before any view
		// is looked up or any request is started.
		if (CurrentSession.checkIfNeedToClose(this))
			return;

		// The listeners below need the activity as a Context, and inside them this is the
		// anonymous listener.
		final Context activity = this;
		phoneEditText = (EditText)findViewById(R.id.phoneEditText);
		facebookEditText = (EditText)findViewById(R.id.facebookEditText);
		aboutmeEditText = (EditText)findViewById(R.id.aboutmeEditText);

		CustomHeightGridView imagesGridView = (CustomHeightGridView)findViewById(R.id.imagesGridView);
		adapter = new ImagesGridAdapter(this, images);
		imagesGridView.setAdapter(adapter);
		imagesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				final String url = images.get(position);
				// The null at the end of images is the add cell, so tapping it opens the gallery
				// instead of the remove dialog.
				if (url == null) {
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
					photoPickerIntent.setType("image/*");
					startActivityForResult(photoPickerIntent, SELECT_PICTURE);
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(getResources().getString(R.string.removeImage));
				builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The removal sends the URL under imageurl with close false, so on success
						// the screen stays open and GetInfo reloads the grid.
						if (NetworkChecker.checkNetworkAvailability(activity))
							new ChangeInfo(activity, Config.removeimageurl, "imageurl", url, false).execute();
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.no), null);
				builder.create().show();
			}
		});

		Button saveButton = (Button)findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkChecker.checkNetworkAvailability(activity)) {
					try {
						// phone is sent as typed, while facebook and aboutme are URL-encoded
						// first, matching the URLDecoder calls in GetInfo. close is true, so an OK
						// reply also copies the fields into the session and finishes the screen.
						new ChangeInfo(activity, Config.updateinfourl, "phone", phoneEditText.getText().toString(), true,
								"facebook", URLEncoder.encode(facebookEditText.getText().toString(), "UTF-8"),
								"aboutme", URLEncoder.encode(aboutmeEditText.getText().toString(), "UTF-8")).execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		// Without a network the list stays empty, so the grid has no cells at all, not even the
		// add cell.
		if (NetworkChecker.checkNetworkAvailability(this))
			new GetInfo(this).execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		// Both steps need RESULT_OK, so cancelling either the pick or the crop ends the flow
		// without an upload.
		if (requestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK) {
			// Hands the picked image URI to the crop screen, whose result comes back under
			// CROP_PICTURE.
			startActivityForResult(CropImageHelper.getCropIntent(this, imageReturnedIntent.getData()), CROP_PICTURE);
		} else if (requestCode == CROP_PICTURE && resultCode == Activity.RESULT_OK) {
			Bitmap bitmap = CropImageHelper.getCroppedBitmap(this);
			CropImageHelper.removeSaved(this);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The JPEG is written at quality 100 and sent as a Base64 form field. With DEFAULT
			// line breaks added, 30000 bytes become about 40000 characters.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			new ChangeInfo(this, Config.uploadimageurl, "image", Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT), false).execute();
		}
	}

	/**
	 * Every request starts with these two pairs from the current session, so a session must exist
	 * before any task is built.
	 */
	private static List<NameValuePair> sessionPairs() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(CurrentSession.currentSession.id)));
		nameValuePairs.add(new BasicNameValuePair("nickname", CurrentSession.currentSession.nickname));
		return nameValuePairs;
	}

	/**
	 * Returns the body on HTTP 200 and otherwise the status code as text, e.g. "404". Callers
	 * compare the result with OK, so an error code fails that test. Network and I/O exceptions
	 * reach the caller.
	 */
	private static String post(String url, List<NameValuePair> nameValuePairs) throws Exception {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		HttpResponse httpresponse = httpclient.execute(httppost);
		StatusLine statusline = httpresponse.getStatusLine();
		if (statusline.getStatusCode() != HttpStatus.SC_OK)
			return String.valueOf(statusline.getStatusCode());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		httpresponse.getEntity().writeTo(out);
		out.close();
		return out.toString();
	}

	/**
	 * Used by both tasks. If dismiss throws, as it can once the activity's window has gone, the
	 * error is only logged.
	 */
	private static void dismiss(ProgressDialog dialog) {
		try {
			if (dialog.isShowing())
				dialog.dismiss();
		} catch (Exception e) {
			Log.w("DialogDismiss", "Dialog.dismiss() crashed");
		}
	}

	/**
	 * The background step stores the parsed reply in info, and the main-thread step copies it into
	 * the fields and the image list.
	 */
	private class GetInfo extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog dialog;
		private JSONObject info;

		public GetInfo(Context context) {
			dialog = new ProgressDialog(context);
		}

		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... args) {
			try {
				// Any failure leaves info null. A non-200 reply such as "500" is not a JSON
				// object, so JSONObject rejects it.
				info = new JSONObject(post(Config.getinfourl, sessionPairs()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Boolean b) {
			try {
				// When info is null or a key is missing, the first failing call jumps to the
				// catch. Fields set before it keep their new text and the rest keep the old.
				phoneEditText.setText(info.getString("phone"));
				facebookEditText.setText(URLDecoder.decode(info.getString("facebook"), "UTF-8"));
				aboutmeEditText.setText(URLDecoder.decode(info.getString("aboutme"), "UTF-8"));

				images.clear();
				// The images value is read as text and parsed a second time as a JSON array.
				JSONArray array = new JSONArray(info.getString("images"));
				for (int i = 0; i < array.length(); i++)
					images.add(array.getString(i));
				// The trailing null becomes the add cell. For example, two URLs give three cells,
				// and the third opens the gallery.
				images.add(null);
				adapter.setList(images);
			} catch (Exception e) {
				Toast.makeText(ChangeInfoActivity.this, getResources().getString(R.string.connectionError) + "!", Toast.LENGTH_SHORT).show();
			}
			dismiss(dialog);
		}
	}

	// posts one change of my info; on OK either closes the screen (saving the info in the session) or reloads it
	private class ChangeInfo extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog dialog;
		private Context context;
		private String url;
		private boolean close;
		/**
		 * Field initialisers run before the constructor body, so id and nickname always come
		 * before the pairs added there.
		 */
		private List<NameValuePair> nameValuePairs = sessionPairs();
		private String result;

		public ChangeInfo(Context context, String url, String name, String value, boolean close, String... more) {
			this.context = context;
			dialog = new ProgressDialog(context);
			this.url = url;
			this.close = close;
			nameValuePairs.add(new BasicNameValuePair(name, value));
			// more is read as name/value pairs, and i + 1 < length drops an unpaired last name.
			// For example, five extras give two pairs.
			for (int i = 0; i + 1 < more.length; i += 2)
				nameValuePairs.add(new BasicNameValuePair(more[i], more[i + 1]));
		}

		protected void onPreExecute() {
			dialog.setMessage(context.getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... args) {
			try {
				result = post(url, nameValuePairs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Boolean b) {
			dismiss(dialog);
			// Only a body of exactly OK counts as success. A status code or any other body is
			// shown in parentheses, and a request that threw shows as (null).
			if (!"OK".equals(result)) {
				Toast.makeText(context, context.getResources().getString(R.string.connectionError) + "(" + result + ")", Toast.LENGTH_SHORT).show();
			} else if (close) {
				// The session receives the on-screen text unencoded, and saveSession stores it
				// before the screen closes.
				CurrentSession.currentSession.phone = phoneEditText.getText().toString();
				CurrentSession.currentSession.facebook = facebookEditText.getText().toString();
				CurrentSession.currentSession.aboutme = aboutmeEditText.getText().toString();
				CurrentSession.saveSession(context);
				finish();
			} else {
				// Uploads and removals reload the whole profile, so the grid shows what the server
				// now holds.
				new GetInfo(context).execute();
			}
		}
	}
}
