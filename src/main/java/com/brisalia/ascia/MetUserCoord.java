/*
 * Holds one latitude and longitude pair as floats, with its Date, as public fields.
 */
package com.brisalia.ascia;

import java.util.Date;

public class MetUserCoord {

	public float latitude, longitude;
	public Date date;
	
	public MetUserCoord(float latitude, float longitude, Date date){
		this.latitude = latitude;
		this.longitude = longitude;
		this.date = date;
	}
	
}
