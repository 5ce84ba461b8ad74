/*
 * Holds a user and a date together in two public fields.
 */
package com.brisalia.ascia;

import java.util.Date;

public class ProfileView {

	public User who;
	public Date date;
	
	public ProfileView(User who, Date date) {
		this.who = who;
		this.date = date;
	}
}
