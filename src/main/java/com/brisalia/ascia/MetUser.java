/*
 * Pairs a User with an int count as public mutable fields.
 */
package com.brisalia.ascia;

public class MetUser {
	public User user;
	public int count;
	
	public MetUser(User user, int count){
		this.user = user;
		this.count = count;
	}
}
