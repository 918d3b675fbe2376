/*
 * Holds one announcement as a mutable value: subject, body, a hyperlink with its link text, a key
 * and a creation time. All values pass through plain getters and setters with no checks.
 */
package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

public class Announcement
{
	//Private Fields
	private String subject = "";
	private String body = "";
	private String hyperlink = "";
	private String linkText = "";
	private String announcementKey = "";
	/**
	 * The initializers, including DateTime.now(), are always replaced by the constructor, so a
	 * null argument stays null.
	 */
	private DateTime createdOn = DateTime.now();
	
	//Constructor
	public Announcement(String subject, String body, String hyperlink, String linkText, String announcementKey, DateTime createdOn) {
		// The constructor assigns through the public, overridable setters, so a subclass
		// overriding one of them runs that override during construction.
		this.setSubject(subject);
		this.setBody(body);
		this.setHyperlink(hyperlink);
		this.setLinkText(linkText);
		this.setAnnouncementKey(announcementKey);
		this.setCreatedOn(createdOn);
	}

	//Getters - Setters
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public String getHyperlink() {
		return hyperlink;
	}
	public void setHyperlink(String hyperlink) {
		this.hyperlink = hyperlink;
	}
	public String getLinkText() {
		return linkText;
	}
	public void setLinkText(String linkText) {
		this.linkText = linkText;
	}
	public String getAnnouncementKey() {
		return announcementKey;
	}
	public void setAnnouncementKey(String announcementKey) {
		this.announcementKey = announcementKey;
	}
	public DateTime getCreatedOn() {
		return createdOn;
	}
	public void setCreatedOn(DateTime createdOn) {
		this.createdOn = createdOn;
	}
}
