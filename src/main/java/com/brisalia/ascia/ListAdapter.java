/*
 * Turns ListActivity's user and distance lists into rows. Each User shows its nickname, thumbnail,
 * online image, distance or disconnected text, and status. A null entry becomes the map button
 * row, and a separate layout is used when it is the only entry. setList takes the caller's lists
 * by reference and notifies the ListView.
 */
package com.brisalia.ascia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 
 * List adapter.
 *
 */
public class ListAdapter extends BaseAdapter{
		private Context context;
		private int resId;
		private LayoutInflater inflater;

        /**
         * These start empty so that getCount returns 0 before setList is first called.
         */
        private ArrayList<User> listData = new ArrayList<User>();
        private ArrayList<Float> distancesData = new ArrayList<Float>();
		/**
		 * This listener is set on whichever map button the null row inflates.
		 */
		private View.OnClickListener mapButtonListener;
		
	    public void setList(ArrayList<User> listData, ArrayList<Float> distancesData) {
	        this.listData = listData;
	        this.distancesData = distancesData;
	        this.notifyDataSetChanged();
	    }
	
	    @Override
	    public int getCount() {
	        return listData.size();
	    }
	
	    @Override
	    public Object getItem(int position) {
	        return listData.get(position);
	    }
	
	    @Override
	    public long getItemId(int position) {
	        // The row position doubles as the item id.
	        return position;
	    }
	    
	    public void setMapButtonListener(View.OnClickListener listener){
	    	mapButtonListener = listener;
	    }
	    
	    public ListAdapter(Context context, int resId){
	    	this.context = context;
	    	this.resId = resId;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {


	        View rowView;
			// A null entry marks the map button row. A size of 1 means no users came back, so the
			// empty-list variant is used.
			if (listData.get(position) == null){
				if (listData.size() == 1){
					rowView = inflater.inflate(R.layout.emptylist_mapitem, null);
					ImageView mapButton = (ImageView) rowView.findViewById(R.id.empty_mapButton);
					mapButton.setOnClickListener(mapButtonListener);
				}else{
					rowView = inflater.inflate(R.layout.list_mapitem, null);
					Button mapButton = (Button) rowView.findViewById(R.id.mapButton);
					mapButton.setOnClickListener(mapButtonListener);
				}
				
			}else{
		      // convertView is ignored, so every call inflates a new row.
		      rowView = inflater.inflate(resId, null);
		      TextView nameTextView = (TextView)rowView.findViewById(R.id.nicknameTextView);
		      nameTextView.setText(listData.get(position).nickname);

		      ImageView imageview = (ImageView) rowView.findViewById(R.id.imageview);
		      ImgLoader.getInstance(context).displayImage(listData.get(position).pictureurl, imageview, ImgLoader.thumbnailOptions);
		      
		      ImageView logStatusImageView = (ImageView) rowView.findViewById(R.id.logstatusImageView);
		      if (listData.get(position).online){
		    	  logStatusImageView.setImageResource(R.drawable.online);
		      }else{
		    	  logStatusImageView.setImageResource(R.drawable.offline);
		      }
		      
		      TextView distanceTextView = (TextView)rowView.findViewById(R.id.logStatusTextView);
		      if (listData.get(position).online){
		    	  // A distance of -1 shows "online" instead of a number. Other values are
		    	  // formatted with no decimals and rounded half-up, so 123.5 shows as the distance
		    	  // label followed by ": 124m.".
		    	  if (distancesData.get(position)==-1){
		    		  distanceTextView.setText("online");
		    	  }else{
		    		  distanceTextView.setText(String.format(Locale.getDefault(), context.getResources().getString(R.string.distance)+": %.0fm.", distancesData.get(position)));
		    	  }
		      }else{
		    	  // Offline users show the disconnected text, whatever their distance.
		    	  distanceTextView.setText(context.getResources().getString(R.string.disconnected));
		      }
		      	      
			  TextView statusTextView = (TextView)rowView.findViewById(R.id.statusTextView);
			  statusTextView.setText(listData.get(position).status);
			}
	      
	      return rowView;
	    }
}
