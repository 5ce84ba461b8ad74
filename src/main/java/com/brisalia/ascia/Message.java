/*
 * Holds one chat message as public fields set by the constructor; in MessagesListAdapter a message
 * counts as unread only when both isYours and toReaded are false.
 */
package com.brisalia.ascia;

import java.util.Date;

public class Message {
	public String otherNickname;
	public Date date;
	public String content;
	public boolean isYours;
	public boolean toReaded, edited, deleted;
	public String senderPictureUrl;
	
	public Message(String otherNickname, Date date, String content, boolean isYours, boolean toReaded, boolean edited, boolean deleted, String senderPictureUrl){
		this.otherNickname = otherNickname;
		this.date = date;
		this.content = content;
		this.isYours = isYours;
		this.toReaded = toReaded;
		this.edited = edited;
		this.deleted = deleted;
		this.senderPictureUrl = senderPictureUrl;
	}
}
