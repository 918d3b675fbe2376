/*
 * Holds the summary of one discussion thread: its keys, community, subject, message count, and the
 * date, author name and picture link of its last post. The constructor fills every field through
 * private setters and only the getters are public, so the values cannot be changed from outside
 * the class after construction.
 */
package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

public class DiscussionThread {
	
	/**
	 * The constructor replaces each of these starting values, with null when null is passed.
	 */
	private String threadKey = "";
	private String discussionKey = "";
	private String communityName = "";
	private String subject = "";
	/**
	 * This is a boxed Integer, so a null count passes through unchanged, and a caller that unboxes
	 * it to int gets a NullPointerException.
	 */
	private Integer messageCount = 0;
	private DateTime lastPostDate = DateTime.now();
	private String lastPostAuthorName = "";
	private String lastPostAuthorPictureUrl = "";
	private boolean isAuthorCompany = false;
	
	
	public DiscussionThread(String threadKey, String discussionKey,
			String communityName, String subject, Integer messageCount,
			DateTime lastPostDate, String lastPostAuthorName,
			String lastPostAuthorPictureUrl, boolean isAuthorCompany) {
		super();
		setThreadKey(threadKey);
		setDiscussionKey(discussionKey);
		setCommunityName(communityName);
		setSubject(subject);
		setMessageCount(messageCount);
		setLastPostDate(lastPostDate);
		setLastPostAuthorName(lastPostAuthorName);
		setLastPostAuthorPictureUrl(lastPostAuthorPictureUrl);
		setIsAuthorCompany(isAuthorCompany);
	}

	public String getThreadKey() {
		return threadKey;
	}

	private void setThreadKey(String threadKey) {
		this.threadKey = threadKey;
	}

	public String getDiscussionKey() {
		return discussionKey;
	}

	private void setDiscussionKey(String discussionKey) {
		this.discussionKey = discussionKey;
	}

	public String getCommunityName() {
		return communityName;
	}

	private void setCommunityName(String communityName) {
		this.communityName = communityName;
	}

	public String getSubject() {
		return subject;
	}

	private void setSubject(String subject) {
		this.subject = subject;
	}

	public Integer getMessageCount() {
		return messageCount;
	}

	private void setMessageCount(Integer messageCount) {
		this.messageCount = messageCount;
	}

	public DateTime getLastPostDate() {
		return lastPostDate;
	}

	private void setLastPostDate(DateTime lastPostDate) {
		this.lastPostDate = lastPostDate;
	}

	public String getLastPostAuthorName() {
		return lastPostAuthorName;
	}

	private void setLastPostAuthorName(String lastPostAuthorName) {
		this.lastPostAuthorName = lastPostAuthorName;
	}

	public String getLastPostAuthorPictureUrl() {
		return lastPostAuthorPictureUrl;
	}

	private void setLastPostAuthorPictureUrl(String lastPostAuthorPictureUrl) {
		this.lastPostAuthorPictureUrl = lastPostAuthorPictureUrl;
	}

	/**
	 * This getter uses the get prefix for a boolean, while DiscussionMessage and InboxMessage
	 * expose the same flag as isAuthorCompany.
	 */
	public boolean getIsAuthorCompany() {
		return isAuthorCompany;
	}

	private void setIsAuthorCompany(boolean isAuthorCompany) {
		this.isAuthorCompany = isAuthorCompany;
	}
}
