/*
 * Holds one discussion post as mutable fields, all filled by the single constructor, and turns its
 * text into three display forms. toString joins subject, author, plain body and discussion name in
 * lower case. getBodyPreview flattens and cuts the plain-text body. getFormattedBody turns the
 * markup body into HTML, with a button that shows or hides a quoted original message.
 * DateComparator orders posts by posting date in either direction, and the add and remove methods
 * change the recommendation list in place.
 */
package net.rd.android.membercentric.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

public class DiscussionMessage {
	
	/**
	 * The only constructor assigns every field, so each of these starting values is replaced by
	 * whatever is passed, null included.
	 */
	private String discussionPostKey = "";
	private String threadKey = "";
	private String subject = "";
	private DateTime datePosted = DateTime.now();
	private String body = "";
	private String bodyWithoutMarkup = "";
	private String attachments = "";
	private String authorName = "";
	private String authorPictureUrl = "";
	private String authorContactKey = "";
	private String discussionName = "";
	private String discussionKey = "";
	private String messageStatus = "";
	private boolean isPinned = false;
	private boolean isAuthorCompany = false;
	private boolean isBestAnswer = false;
	/**
	 * Has no starting value. The constructor stores the caller's list reference itself, so adds
	 * and removes here also change that caller's list. A null argument leaves it null until
	 * addRecommendationFromContact creates a list.
	 */
	private ArrayList<String> recommendedByContacts;
	
	/**
	 * Parameters are positional and mostly Strings, so two swapped arguments still compile;
	 * callers must follow this exact order.
	 */
	public DiscussionMessage(
			String discussionPostKey,
			String threadKey,
			String subject,
			DateTime datePosted,
			String body,
			String bodyWithoutMarkup,
			String attachments,
			String authorName,
			String authorPictureUrl,
			String authorContactKey,
			String discussionName,
			String discussionKey,
			String messageStatus,
			boolean isPinned,
			boolean isAuthorCompany, 
			boolean isBestAnswer, 
			ArrayList<String> recommendedByContacts) {
		super();
		this.discussionPostKey = discussionPostKey;
		this.threadKey = threadKey;
		this.subject = subject;
		this.datePosted = datePosted;
		this.body = body;
		this.bodyWithoutMarkup = bodyWithoutMarkup;
		this.attachments = attachments;
		this.authorName = authorName;
		this.authorPictureUrl = authorPictureUrl;
		this.authorContactKey = authorContactKey;
		this.discussionName = discussionName;
		this.discussionKey = discussionKey;
		this.messageStatus = messageStatus;
		this.isPinned = isPinned;
		this.isAuthorCompany = isAuthorCompany;
		this.isBestAnswer = isBestAnswer;
		setRecommendedByContacts(recommendedByContacts);
	}

	public String getDiscussionPostKey() {
		return discussionPostKey;
	}


	public void setDiscussionPostKey(String discussionPostKey) {
		this.discussionPostKey = discussionPostKey;
	}


	public String getThreadKey() {
		return threadKey;
	}


	public void setThreadKey(String threadKey) {
		this.threadKey = threadKey;
	}


	public String getSubject() {
		return subject;
	}


	public void setSubject(String subject) {
		this.subject = subject;
	}


	public DateTime getDatePosted() {
		return datePosted;
	}


	public void setDatePosted(DateTime datePosted) {
		this.datePosted = datePosted;
	}


	public String getBody() {
		return body;
	}


	public void setBody(String body) {
		this.body = body;
	}


	public String getBodyWithoutMarkup() {
		return bodyWithoutMarkup;
	}


	public void setBodyWithoutMarkup(String bodyWithoutMarkup) {
		this.bodyWithoutMarkup = bodyWithoutMarkup;
	}


	public String getAttachments() {
		return attachments;
	}


	public void setAttachments(String attachments) {
		this.attachments = attachments;
	}


	public String getAuthorName() {
		return authorName;
	}


	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}


	public String getAuthorPictureUrl() {
		return authorPictureUrl;
	}


	public void setAuthorPictureUrl(String authorPictureUrl) {
		this.authorPictureUrl = authorPictureUrl;
	}


	public String getAuthorContactKey() {
		return authorContactKey;
	}


	public void setAuthorContactKey(String authorContactKey) {
		this.authorContactKey = authorContactKey;
	}


	public String getDiscussionName() {
		return discussionName;
	}


	public void setDiscussionName(String discussionName) {
		this.discussionName = discussionName;
	}


	public String getDiscussionKey() {
		return discussionKey;
	}


	public void setDiscussionKey(String discussionKey) {
		this.discussionKey = discussionKey;
	}


	public String getMessageStatus() {
		return messageStatus;
	}


	public void setMessageStatus(String messageStatus) {
		this.messageStatus = messageStatus;
	}


	public boolean isPinned() {
		return isPinned;
	}


	public void setPinned(boolean isPinned) {
		this.isPinned = isPinned;
	}


	public boolean isAuthorCompany() {
		return isAuthorCompany;
	}


	public void setAuthorCompany(boolean isAuthorCompany) {
		this.isAuthorCompany = isAuthorCompany;
	}

	public boolean isBestAnswer() {
		return isBestAnswer;
	}

	public void setIsBestAnswer(boolean isBestAnswer) {
		this.isBestAnswer = isBestAnswer;
	}

	private void setRecommendedByContacts(ArrayList<String> recommendedByContacts) {
		this.recommendedByContacts = recommendedByContacts;
	}

	/**
	 * Matches with equals through ArrayList.contains. Unlike addRecommendationFromContact, it does
	 * not create a missing list, so a null list throws NullPointerException here.
	 */
	public boolean isRecommendedByContact(String key) {
		return recommendedByContacts.contains(key);
	}
	
	/**
	 * A null list is replaced with an empty one before adding. A key equal to one already present
	 * is not added again, e.g. adding "k1" twice leaves ["k1"].
	 */
	public void addRecommendationFromContact(String key) {
		if(recommendedByContacts == null) {
			recommendedByContacts = new ArrayList<String>();
		}
		if(!recommendedByContacts.contains(key)) {
			recommendedByContacts.add(key);
		}
	}
	
	/**
	 * ArrayList.remove(Object) takes out only the first entry equal to key, and a key not present
	 * leaves the list as it is. Like isRecommendedByContact, this needs a non-null list.
	 */
	public void removeRecommendationFromContact(String key) {
		if(recommendedByContacts.contains(key)) {
			recommendedByContacts.remove(key);
		}
	}

	@Override
	public String toString() {
		// All four parts are lower-cased together, e.g. subject "Hello", author "Ann", body "Hi
		// all" and discussion "General" give "hello | ann | hi all | general".
		return (subject + " | " + authorName + " | " + bodyWithoutMarkup +
				" | " + discussionName).toLowerCase();
	}
	
	/**
	 * Orders posts by datePosted; the direction is fixed when the comparator is built.
	 */
	public static class DateComparator implements Comparator<DiscussionMessage> {

		private boolean ascending = false;

		public DateComparator(boolean ascending) {
			this.ascending = ascending;
		}

		@Override
		public int compare(DiscussionMessage obj1, DiscussionMessage obj2) {
			// Ascending puts earlier posts first. The other branch swaps the operands, so a post
			// from day 2 sorts before one from day 1.
			if(ascending) {
				return obj1.getDatePosted().compareTo(obj2.getDatePosted());
			} else {
				return obj2.getDatePosted().compareTo(obj1.getDatePosted());
			}
		}
	}

	/**
	 * Plain-text preview: newlines become spaces and a few HTML entities are decoded. &amp; is
	 * decoded last, so "&amp;lt;" ends as "&lt;", not "<". Everything from the first run of twelve
	 * dashes onward is dropped.
	 */
	public String getBodyPreview() {
		String bodyText = getBodyWithoutMarkup().replace("\n", " ").replace("&nbsp;", " ").replace("&gt;", ">").replace("&lt;", "<").replace("&quot;", "\"").replace("&amp;", "&").trim();
		if(bodyText.contains("------------")){
			int originalMessageIndex = bodyText.indexOf("------------");
			if(originalMessageIndex >= 0){
				bodyText = bodyText.substring(0, originalMessageIndex);
				// The cut text replaces bodyWithoutMarkup, so later calls start from text that is
				// already decoded, and a stored "&lt;" then becomes "<". It is not trimmed again:
				// "Thanks ------------ Original" is stored as "Thanks ".
				setBodyWithoutMarkup(bodyText);
			}
		}
		return bodyText;
	}

	public String getFormattedBody(int textColor) {
		// Newlines become <br> first, so the pattern below can match line breaks as <br> tags
		// between the dashes and the words.
		String formattedBody = getBody().replace("\n", "<br>");
		// Matches one or more dashes, then any mix of whitespace and <br>, <br/>, <br > or <br />
		// tags, then the exact, case-sensitive text Original Message.
		Pattern origMessRegEx = Pattern.compile("-+(\\s|<br\\s?\\/?>)*Original Message");
		Matcher matcher = origMessRegEx.matcher(formattedBody);
		if(matcher.find()){
			// Only the first match counts. "Thanks\n-----Original Message" becomes
			// "Thanks<br>-----Original Message" and the match starts at index 10, so "Thanks<br>"
			// stays visible and the rest, dashes included, goes into the hidden part.
			String beforeStart = formattedBody.substring(0, matcher.start());
			String existingOriginalMessage = formattedBody.substring(matcher.start());
			// textColor is a packed Android color int. Its red, green and blue parts become the
			// button's background, and alpha is dropped.
			String existingOriginalMessageButtonStyle = " style=\"color: white; background-color: rgb(" + Color.red(textColor) + "," + Color.green(textColor) + "," + Color.blue(textColor) + "); border: none; font-size: 14px; padding: 6px 15px; border-radius: 5px;\"";
			// When the hidden part is shown, the inline script adds up offsetTop along the
			// button's offsetParent chain and scrolls the window to that height. A second tap sets
			// display back to none.
			String existingOriginalMessageButton = "<button id=\"original-message-toggle\"" + existingOriginalMessageButtonStyle + " onclick=\"var div = document.getElementById('original-message'); if (div.style.display == 'none') { div.style.display = ''; var obj = document.getElementById('original-message-toggle'); var newtop = 0; if (obj.offsetParent) { do { newtop += obj.offsetTop; } while (obj = obj.offsetParent); } window.scroll(0,newtop); } else { div.style.display = 'none' };\">Original Message</button>";
			// The quoted part sits in a div with display none, so it stays collapsed until the
			// button is tapped. Without a match, the body comes back with only the <br> change.
			formattedBody = beforeStart + "<div>" + existingOriginalMessageButton + "</div><div id=\"original-message\" style=\"display: none;\">" + existingOriginalMessage + "</div>";
		}
		return formattedBody;
	}
}
