/*
 * Holds one user's profile, contact details, last reported position, online state and notification
 * sound preferences as a Serializable object with public fields. The constructor fills everything
 * except enabledPos and the sound flags, which callers set afterwards.
 */
package com.brisalia.ascia;

import java.io.Serializable;
import java.util.Date;

public class User implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int id;
	public String nickname;
    public String pictureurl;
    public String email;
    public String phone;
    public String facebook;
    public String status;
    public String aboutme;
    public String images;
    public boolean infoVisibleToAll;
    /**
     * Stored as float, so double coordinates are narrowed when written here.
     */
    public float lastLatitude;
    public float lastLongitude;
    public float lastAccuracy;
    public Date lastLocUpdateTime;
    /**
     * Not a constructor parameter, so it starts false until set.
     */
    public boolean enabledPos;
    public boolean online;
    
    /**
     * Sound preferences default to false and are changed only outside the constructor.
     */
    public boolean playSoundPeople = false;
    public boolean playSoundFavourites = false;
    public boolean playSoundMessages = false;
    
    public User(int id, String nickname, String pictureurl, String email, String phone, String facebook, String status, String aboutme, 
    		boolean infoVisibleToAll, String images, float lastLatitude, float lastLongitude, float lastAccuracy, Date updateTime, boolean online)
    {
    	this.id = id;
		this.nickname = nickname;
		this.pictureurl = pictureurl;
		this.email = email;
		this.phone = phone;
		this.facebook = facebook;
		this.status = status;
		this.aboutme = aboutme;
		this.images = images;
		this.infoVisibleToAll = infoVisibleToAll;
		this.lastLatitude = lastLatitude;
		this.lastLongitude = lastLongitude;
		this.lastAccuracy = lastAccuracy;
		this.lastLocUpdateTime = updateTime;
		this.online = online;
    }
}
