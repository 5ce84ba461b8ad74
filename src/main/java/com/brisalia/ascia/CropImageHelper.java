/*
 * Sends a picked image through the system crop screen into one fixed JPEG file on external
 * storage. It then decodes that file into a bitmap and can delete it afterwards.
 */
package com.brisalia.ascia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class CropImageHelper {

	/**
	 * Always returns the same path, so the crop intent, getCroppedBitmap and removeSaved all agree
	 * on the file, and each new crop overwrites the last one.
	 */
	public static Uri getCroppedImageLocation(Context context) {
		File file = new File(Environment.getExternalStorageDirectory(),
				"cropped_image.jpg");
		Uri pictureUri = Uri.fromFile(file);
		return pictureUri;
	}

	// asks the system's crop screen for a 640x640 square of the picked image, saved where getCroppedBitmap reads it
	public static Intent getCropIntent(Context context, Uri selectedImage) {
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setType("image/*");
		cropIntent.setData(selectedImage);
		cropIntent.putExtra("outputX", 640);
		cropIntent.putExtra("outputY", 640);
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		cropIntent.putExtra("scale", true);
		// With return-data false, the result arrives only through the output file, not in the
		// returned intent.
		cropIntent.putExtra("return-data", false);
		cropIntent.putExtra("output", getCroppedImageLocation(context));
		cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		cropIntent.putExtra("noFaceDetection", true);
		return cropIntent;
	}

	public static Bitmap getCroppedBitmap(Context context) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// BitmapFactory.decodeFile returns null when the file is missing or can't be decoded, so
		// callers must handle null.
		return BitmapFactory.decodeFile(getCroppedImageLocation(context)
				.getPath(), opt);
	}
	
	public static void removeSaved(Context context){
		File file = new File(getCroppedImageLocation(context).getPath());
		// The boolean result is ignored, so a missing file passes silently.
		file.delete();
	}
}
