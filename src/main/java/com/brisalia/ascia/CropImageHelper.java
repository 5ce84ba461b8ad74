package com.brisalia.ascia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class CropImageHelper {

	public static Uri getCroppedImageLocation(Context context) {
		File file = new File(Environment.getExternalStorageDirectory(),
				"cropped_image.jpg");
		Uri pictureUri = Uri.fromFile(file);
		return pictureUri;
	}

	public static Bitmap getCroppedBitmap(Context context) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

		return BitmapFactory.decodeFile(getCroppedImageLocation(context)
				.getPath(), opt);
	}
	
	public static void removeSaved(Context context){
		File file = new File(getCroppedImageLocation(context).getPath());
		file.delete();
	}
}
