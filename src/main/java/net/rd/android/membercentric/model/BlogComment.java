/*
 * Holds one comment: its key, body text and creation time, plus a snapshot of the author's contact
 * key, names, picture URL, company name and title, and an isAuthorCompany flag. Values go in
 * through the eleven-argument constructor and come out through plain getters and setters with no
 * validation. BlogEntry keeps a list of these objects.
 */
package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

public class BlogComment
{
	//Private Fields
	private String commentKey = "";
	private String commentBody = "";
	private DateTime createdOn = DateTime.now();
	private String authorContactKey = "";
	private String authorFirstName = "";
	private String authorLastName = "";
	private String authorDisplayName = "";
	private String authorPictureUrl = "";
	private String authorCompanyName = "";
	private String authorCompanyTitle = "";
	/**
	 * The initializers (empty strings, DateTime.now(), false) never survive, because the only
	 * constructor overwrites every field. A null argument is therefore stored as null rather than
	 * falling back to "".
	 */
	private boolean isAuthorCompany = false;
	
	//Constructor
	public BlogComment(String commentKey, String commentBody, DateTime createdOn,
			String authorContactKey, String authorFirstName,
			String authorLastName, String authorDisplayName,
			String authorPictureUrl, String authorCompanyName,
			String authorCompanyTitle, boolean isAuthorCompany) {
		// super() runs Object's constructor, which Java would also call implicitly.
		super();
		this.commentKey = commentKey;
		this.commentBody = commentBody;
		this.createdOn = createdOn;
		this.authorContactKey = authorContactKey;
		this.authorFirstName = authorFirstName;
		this.authorLastName = authorLastName;
		this.authorDisplayName = authorDisplayName;
		this.authorPictureUrl = authorPictureUrl;
		this.authorCompanyName = authorCompanyName;
		this.authorCompanyTitle = authorCompanyTitle;
		this.isAuthorCompany = isAuthorCompany;
	}

	//Getters - Setters
	public String getCommentKey() {
		return commentKey;
	}

	public void setCommentKey(String commentKey) {
		this.commentKey = commentKey;
	}

	public String getCommentBody() {
		return commentBody;
	}

	public void setCommentBody(String commentBody) {
		this.commentBody = commentBody;
	}

	public DateTime getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(DateTime createdOn) {
		this.createdOn = createdOn;
	}

	public String getAuthorContactKey() {
		return authorContactKey;
	}

	public void setAuthorContactKey(String authorContactKey) {
		this.authorContactKey = authorContactKey;
	}

	public String getAuthorFirstName() {
		return authorFirstName;
	}

	public void setAuthorFirstName(String authorFirstName) {
		this.authorFirstName = authorFirstName;
	}

	public String getAuthorLastName() {
		return authorLastName;
	}

	public void setAuthorLastName(String authorLastName) {
		this.authorLastName = authorLastName;
	}

	public String getAuthorDisplayName() {
		return authorDisplayName;
	}

	public void setAuthorDisplayName(String authorDisplayName) {
		this.authorDisplayName = authorDisplayName;
	}

	public String getAuthorPictureUrl() {
		return authorPictureUrl;
	}

	public void setAuthorPictureUrl(String authorPictureUrl) {
		this.authorPictureUrl = authorPictureUrl;
	}

	public String getAuthorCompanyName() {
		return authorCompanyName;
	}

	public void setAuthorCompanyName(String authorCompanyName) {
		this.authorCompanyName = authorCompanyName;
	}

	public String getAuthorCompanyTitle() {
		return authorCompanyTitle;
	}

	public void setAuthorCompanyTitle(String authorCompanyTitle) {
		this.authorCompanyTitle = authorCompanyTitle;
	}

	/**
	 * The getter has the same name as the boolean field isAuthorCompany and returns that flag.
	 */
	public boolean isAuthorCompany() {
		return isAuthorCompany;
	}

	/**
	 * The flag is changed only through SetIsAuthorCompany, spelled with a capital S; no
	 * setAuthorCompany exists.
	 */
	public void SetIsAuthorCompany(boolean isAuthorCompany) {
		this.isAuthorCompany = isAuthorCompany;
	}
	
}
