/*
 * Represents a private message as an inbox entry, keyed by its message key, with type
 * "InboxMessage". It carries the sender's and recipient's contact keys, names, and profile and
 * image links, plus the subject, message text, read flag and send date. The constructor supplies
 * everything except sanitizedDescription, and every field has a setter. getSentOn returns the send
 * time in the device's default time zone, and toString joins the subject, both display names and
 * the message text in lower case.
 */
package net.rd.android.membercentric.model;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class InboxMessage extends InboxItem {
	
	/**
	 * The constructor overwrites every field except sanitizedDescription, null included, so these
	 * starting values do not survive construction.
	 */
	private String messageKey = "";
	private String fromContactKey = "";
	private DateTime sentOn = DateTime.now();
	private String subject = "";
	private String message = "";
	/**
	 * This is not a constructor parameter, so it stays empty until setSanitizedDescription is
	 * called.
	 */
	private String sanitizedDescription = "";
	/**
	 * Starts true, but the constructor always sets it from its isRead argument.
	 */
	private boolean isRead = true;
	private String fromFirstName = "";
	private String fromLastName = "";
	private String fromDisplayName = "";
	private String linkToSenderProfile = "";
	private String toContactKey = "";
	private String toFirstName = "";
	private String toLastName = "";
	private String toDisplayName = "";
	private String linkToRecipientProfile = "";
	private String linkToRecipientSmallImage = "";
	private String linkToRecipientLargeImage = "";
	private String linkToSenderSmallImage = "";
	private String linkToSenderLargeImage = "";
	private boolean isAuthorCompany = false;
	
	/**
	 * Twenty positional parameters, seventeen of them Strings. The sender's image links come last,
	 * after the recipient's, so a swapped pair still compiles; callers must follow this order
	 * exactly.
	 */
	public InboxMessage(String messageKey, String fromContactKey,
			DateTime sentOn, String subject, String message, boolean isRead,
			String fromFirstName, String fromLastName, String fromDisplayName,
			String linkToSenderProfile, String toContactKey,
			String toFirstName, String toLastName, String toDisplayName,
			String linkToRecipientProfile, String linkToRecipientSmallImage,
			String linkToRecipientLargeImage, String linkToSenderSmallImage,
			String linkToSenderLargeImage, boolean isAuthorCompany) {
		super();
		this.messageKey = messageKey;
		this.fromContactKey = fromContactKey;
		this.sentOn = sentOn;
		this.subject = subject;
		this.message = message;
		this.isRead = isRead;
		this.fromFirstName = fromFirstName;
		this.fromLastName = fromLastName;
		this.fromDisplayName = fromDisplayName;
		this.linkToSenderProfile = linkToSenderProfile;
		this.toContactKey = toContactKey;
		this.toFirstName = toFirstName;
		this.toLastName = toLastName;
		this.toDisplayName = toDisplayName;
		this.linkToRecipientProfile = linkToRecipientProfile;
		this.linkToRecipientSmallImage = linkToRecipientSmallImage;
		this.linkToRecipientLargeImage = linkToRecipientLargeImage;
		this.linkToSenderSmallImage = linkToSenderSmallImage;
		this.linkToSenderLargeImage = linkToSenderLargeImage;
		this.isAuthorCompany = isAuthorCompany;
	}

	@Override
	public String getKey() {
		// Delegates to the getter, so the inbox key always equals getMessageKey.
		return this.getMessageKey();
	}
	
	public String getMessageKey() {
		return messageKey;
	}

	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}

	public String getFromContactKey() {
		return fromContactKey;
	}

	public void setFromContactKey(String fromContactKey) {
		this.fromContactKey = fromContactKey;
	}

	public DateTime getSentOn() {
		// withZone returns the same instant expressed in the default zone. The stored sentOn is
		// not changed, and a null one throws NullPointerException.
		return sentOn.withZone(DateTimeZone.getDefault());
	}

	public void setSentOn(DateTime sentOn) {
		this.sentOn = sentOn;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSanitizedDescription() {
		return sanitizedDescription;
	}

	public void setSanitizedDescription(String sanitizedDescription) {
		this.sanitizedDescription = sanitizedDescription;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public String getFromFirstName() {
		return fromFirstName;
	}

	public void setFromFirstName(String fromFirstName) {
		this.fromFirstName = fromFirstName;
	}

	public String getFromLastName() {
		return fromLastName;
	}

	public void setFromLastName(String fromLastName) {
		this.fromLastName = fromLastName;
	}

	public String getFromDisplayName() {
		return fromDisplayName;
	}

	public void setFromDisplayName(String fromDisplayName) {
		this.fromDisplayName = fromDisplayName;
	}

	public String getLinkToSenderProfile() {
		return linkToSenderProfile;
	}

	public void setLinkToSenderProfile(String linkToSenderProfile) {
		this.linkToSenderProfile = linkToSenderProfile;
	}

	public String getToContactKey() {
		return toContactKey;
	}

	public void setToContactKey(String toContactKey) {
		this.toContactKey = toContactKey;
	}

	public String getToFirstName() {
		return toFirstName;
	}

	public void setToFirstName(String toFirstName) {
		this.toFirstName = toFirstName;
	}

	public String getToLastName() {
		return toLastName;
	}

	public void setToLastName(String toLastName) {
		this.toLastName = toLastName;
	}

	public String getToDisplayName() {
		return toDisplayName;
	}

	public void setToDisplayName(String toDisplayName) {
		this.toDisplayName = toDisplayName;
	}

	public String getLinkToRecipientProfile() {
		return linkToRecipientProfile;
	}

	public void setLinkToRecipientProfile(String linkToRecipientProfile) {
		this.linkToRecipientProfile = linkToRecipientProfile;
	}

	public String getLinkToRecipientSmallImage() {
		return linkToRecipientSmallImage;
	}

	public void setLinkToRecipientSmallImage(String linkToRecipientSmallImage) {
		this.linkToRecipientSmallImage = linkToRecipientSmallImage;
	}

	public String getLinkToRecipientLargeImage() {
		return linkToRecipientLargeImage;
	}

	public void setLinkToRecipientLargeImage(String linkToRecipientLargeImage) {
		this.linkToRecipientLargeImage = linkToRecipientLargeImage;
	}

	public String getLinkToSenderSmallImage() {
		return linkToSenderSmallImage;
	}

	public void setLinkToSenderSmallImage(String linkToSenderSmallImage) {
		this.linkToSenderSmallImage = linkToSenderSmallImage;
	}

	public String getLinkToSenderLargeImage() {
		return linkToSenderLargeImage;
	}

	public void setLinkToSenderLargeImage(String linkToSenderLargeImage) {
		this.linkToSenderLargeImage = linkToSenderLargeImage;
	}

	public boolean isAuthorCompany() {
		return isAuthorCompany;
	}

	public void setAuthorCompany(boolean isAuthorCompany) {
		this.isAuthorCompany = isAuthorCompany;
	}

	@Override
	public String toString() {
		// Subject "Hi", sender "Ann", recipient "Bob" and text "See you" give "hi | ann | bob |
		// see you". A null part appears as "null" through string concatenation.
		return (subject + " | " + fromDisplayName + " | " + toDisplayName +
				" | " + message).toLowerCase();
	}

	@Override
	public String getType() {
		// Fixed type string, the counterpart of "FriendRequest" in the other subclass.
		return "InboxMessage";
	}

}
