/*
 * Holds permission name strings as constants in the nested class permission, read as
 * Manifest.permission.MAPS_RECEIVE and Manifest.permission.C2D_MESSAGE.
 */
package com.brisalia.ascia;

public final class Manifest {
	
	public static final class permission {

        public static final String MAPS_RECEIVE = "com.example.maps.permission.MAPS_RECEIVE";
        
        public static final String C2D_MESSAGE = "com.brisalia.ascia.permission.C2D_MESSAGE";
    }

}
