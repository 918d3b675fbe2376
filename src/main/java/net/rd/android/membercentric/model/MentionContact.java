/*
 * Holds one contact that can be mentioned: a key, a display name, an email address, a photo URL
 * and the markup text for a mention. Values are set once through the constructor, and because the
 * setters are private, outside code can read the values but never change them.
 */
package net.rd.android.membercentric.model;

public class MentionContact {
	
	private String contactKey = "";
	private String displayName = "";
	private String emailAddress = "";
	private String photoUrl = "";
	private String mentionMarkup = "";

	public MentionContact(String contactKey, String displayName, String emailAddress, String photoUrl, String mentionMarkup) {
		
		// Routing through the private setters adds no checks, so each argument, null included, is
		// stored as given.
		setContactKey(contactKey);
		setDisplayName(displayName);
		setEmailAddress(emailAddress);
		setPhotoUrl(photoUrl);
		setMentionMarkup(mentionMarkup);
	}

	public String getContactKey() {
		return contactKey;
	}

	private void setContactKey(String contactKey) {
		this.contactKey = contactKey;
	}

	public String getDisplayName() {
		return displayName;
	}

	private void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	private void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	private void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getMentionMarkup() {
		return mentionMarkup;
	}

	private void setMentionMarkup(String mentionMarkup) {
		this.mentionMarkup = mentionMarkup;
	}
	
	
}
