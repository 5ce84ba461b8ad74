package com.brisalia.ascia;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ImgLoader {
	
	static ImageLoader instance;
	static DisplayImageOptions options, thumbnailOptions;
	
	
	@SuppressWarnings("deprecation")
	static ImageLoader getInstance(Context context){
		if (instance == null)		
			instance = ImageLoader.getInstance();
		
		// Init runs once per process; options and thumbnailOptions stay null until the first call
		// here.
		if (!instance.isInited()){ //if not inited, then create configuration and init, if inited then do nothing... instance if already assigned
			// Create global configuration and initialize ImageLoader with this configuration
		    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
	        .threadPoolSize(2)
	        .threadPriority(Thread.NORM_PRIORITY - 1) // worker decoder threads priority
	        .denyCacheImageMultipleSizesInMemory()
	        .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
	        .build();
		    
		    instance.init(config);
		    options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(false).build(); // memory cache only
		    // Thumbnails are decoded at a power-of-2 subsample and kept only in memory.
		    thumbnailOptions = new DisplayImageOptions.Builder()
		    	.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		    	.cacheInMemory(true)
		    	.cacheOnDisc(false)
		    	.build();
		}
		
		
		
		return instance;
	}
	
	
	
	
	
}
