/*
 * Holds one short message with its posting time and the poster's username and picture URL. The
 * three constructors set none, two or all four fields, and any field left unset keeps its default:
 * an empty string, or for the time, the moment of construction. The getters for the message and
 * the time change what they return but leave the stored values untouched.
 */
package net.rd.android.membercentric.model;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Tweet {

	private String message = "";
	private DateTime postedAt = DateTime.now();
	private String username = "";
	private String userpicUrl = "";
	
	public Tweet() { }
	
	public Tweet(String message, DateTime postedAt) {
		setMessage(message);
		setPostedAt(postedAt);
	}
	
	public Tweet(String message, DateTime postedAt, String username, String userpicUrl) {
		setMessage(message);
		setPostedAt(postedAt);
		setUsername(username);
		setUserpicUrl(userpicUrl);
	}

	public String getMessage() {
		// Decodes only "&amp;". Other encoded entities are returned unchanged. A null message
		// throws NullPointerException here.
		return message.replace("&amp;", "&");
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public DateTime getPostedAt() {
		// withZone keeps the same instant and changes only the zone used to show it. The default
		// zone is read on each call, so a change to it shows on the next call, and a null postedAt
		// throws NullPointerException here.
		return postedAt.withZone(DateTimeZone.getDefault());
	}

	public void setPostedAt(DateTime postedAt) {
		this.postedAt = postedAt;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserpicUrl() {
		return userpicUrl;
	}

	public void setUserpicUrl(String userpicUrl) {
		this.userpicUrl = userpicUrl;
	}
}
