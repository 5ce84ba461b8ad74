/*
 * Holds the app's fixed settings: every server endpoint URL is the host plus a PHP script path,
 * and maxDistance is a shared numeric limit.
 */
package com.brisalia.ascia;

public class Config {
	/**
	 * Read once when the class loads, from the JVM system property "ascia.host", falling back to
	 * the built-in default. Every URL below is built from it at that moment, so the property must
	 * be set before Config is first used.
	 */
	final static public String host = System.getProperty("ascia.host", "http://203.0.113.10");

	/**
	 * The host has no trailing slash because each path here starts with "/".
	 */
	final static public String loginurl = host + "/login.php";
	final static public String locationupdateurl = host + "/updatelocation.php";
	final static public String registerurl = host + "/register.php";
	final static public String getlisturl = host + "/getlist.php";
	final static public String countsurl = host + "/getcounts.php";
	final static public String getmessageslisturl = host
			+ "/getmessageslist.php";
	final static public String getchaturl = host + "/getchat.php";
	final static public String getnotificationsurl = host
			+ "/getnotifications.php";
	final static public String sendmessageurl = host + "/sendmessage.php";
	final static public String editmessageurl = host + "/editmessage.php";
	final static public String uploadimageurl = host + "/uploadimage.php";
	final static public String updatepictureurl = host + "/updatepicture.php";
	final static public String removeimageurl = host + "/removeimage.php";
	final static public String getfavstatusurl = host + "/getfavstatus.php";
	final static public String getfavouriteslisturl = host
			+ "/getfavlist.php";
	final static public String changefavurl = host
			+ "/changefav.php";
	final static public String getinfourl = host
			+ "/getinfo.php";
	final static public String remindpasswordurl = host + "/remindpassword.php";
	final static public String changepasswordurl = host + "/changepassword.php";
	final static public String getprofileviewsurl = host + "/getprofileviews.php";
	final static public String updateinfourl = host + "/updateinfo.php";
	final static public String getinfovisibilityurl = host + "/getinfovisibility.php";
	final static public String changeinfovisibilityurl = host + "/changeinfovisibility.php";
	final static public String updatestatusurl = host + "/updatestatus.php";
	final static public String changeenabledposurl = host + "/changeenabledpos.php";
	final static public String changeblockurl = host + "/changeblock.php";
	final static public String deleteChat = host + "/deletechat.php";
	final static public String viewedprofileurl = host + "/viewedprofile.php";
	final static public String getmetusermapdataurl = host + "/getmetusermapdata.php";
	final static public String getmetuserslisturl = host + "/getmetuserslist.php";
	final static public String changesoundsettingsurl = host + "/changesoundsettings.php";
	final static public String setGcmRegid = host + "/setgcmregid.php";
	final static public String makechatreadedurl = host + "/makechatreaded.php";
	final static public String terms = host + "/terms_of_use.php";

	/**
	 * Also the starting value of CurrentSession.lastInputedDistanceValue.
	 */
	final static public int maxDistance = 3000;

}
