/*
 * Holds one blog post: its key, title, full text and preview, publish flag, view and comment
 * permission strings, permalink, and owning community key and name. It also keeps a snapshot of
 * the author's details and counters for recommendations, ratings, views and comments. Two lists
 * hold BlogComment and BlogRelatedLink objects. All 26 values go in through one constructor and
 * come out through plain getters and setters. toString builds one lowercase line from the title,
 * text, community name and author display name.
 */
package net.rd.android.membercentric.model;

import java.util.List;

import org.joda.time.DateTime;

public class BlogEntry
{
	//Private Fields
	private String blogKey = "";
	private String blogTitle = "";
	private String blogText = "";
	private String blogTextPreview = "";
	private DateTime createdOn = DateTime.now();
	/**
	 * isPublished starts true and the counters start at 0. The only constructor overwrites every
	 * field, so a constructed object never shows these starting values.
	 */
	private boolean isPublished = true;
	private String viewPermission = "";
	private String commentPermission = "";
	private String permalink = "";
	private String communityKey = "";
	private String communityName = "";
	private String authorContactKey = "";
	private String authorFirstName = "";
	private String authorLastName = "";
	private String authorDisplayName = "";
	private String authorPictureUrl = "";
	private String authorCompanyName = "";
	private String authorCompanyTitle = "";
	private boolean isRecommended = false;
	private int recommendationCount = 0;
	private int ratingCount = 0;
	private int viewCount = 0;
	/**
	 * commentCount is stored on its own; nothing here derives it from comments or keeps it equal
	 * to comments.size(), so the two can differ.
	 */
	private int commentCount = 0;
	/**
	 * comments and relatedLinks have no initializer. They hold exactly the list reference passed
	 * to the constructor or setter, which may be null.
	 */
	private List<BlogComment> comments;
	private List<BlogRelatedLink> relatedLinks;
	private boolean isAuthorCompany = false;
	
	//Constructor
	public BlogEntry(String blogKey, String blogTitle, String blogText,
			String blogTextPreview, DateTime createdOn, boolean isPublished,
			String viewPermission, String commentPermission, String permalink,
			String communityKey, String communityName,
			String authorContactKey, String authorFirstName,
			String authorLastName, String authorDisplayName,
			String authorPictureUrl, String authorCompanyName,
			String authorCompanyTitle, boolean isRecommended,
			int recommendationCount, int ratingCount, int viewCount,
			int commentCount, List<BlogComment> comments, List<BlogRelatedLink> relatedLinks, boolean isAuthorCompany) {
		super();
		this.blogKey = blogKey;
		this.blogTitle = blogTitle;
		this.blogText = blogText;
		this.blogTextPreview = blogTextPreview;
		this.createdOn = createdOn;
		this.isPublished = isPublished;
		this.viewPermission = viewPermission;
		this.commentPermission = commentPermission;
		this.permalink = permalink;
		this.communityKey = communityKey;
		this.communityName = communityName;
		this.authorContactKey = authorContactKey;
		this.authorFirstName = authorFirstName;
		this.authorLastName = authorLastName;
		this.authorDisplayName = authorDisplayName;
		this.authorPictureUrl = authorPictureUrl;
		this.authorCompanyName = authorCompanyName;
		this.authorCompanyTitle = authorCompanyTitle;
		this.isRecommended = isRecommended;
		this.recommendationCount = recommendationCount;
		this.ratingCount = ratingCount;
		this.viewCount = viewCount;
		this.commentCount = commentCount;
		// The lists are kept by reference, not copied. Items the caller later adds through its own
		// reference appear in this entry as well.
		this.comments = comments;
		this.relatedLinks = relatedLinks;
		this.isAuthorCompany = isAuthorCompany;
	}
	
	
	//Getters - Setters
	public String getBlogKey() {
		return blogKey;
	}
	public void setBlogKey(String blogKey) {
		this.blogKey = blogKey;
	}
	public String getBlogTitle() {
		return blogTitle;
	}
	public void setBlogTitle(String blogTitle) {
		this.blogTitle = blogTitle;
	}
	public String getBlogText() {
		return blogText;
	}
	public void setBlogText(String blogText) {
		this.blogText = blogText;
	}
	public String getBlogTextPreview() {
		return blogTextPreview;
	}
	public void setBlogTextPreview(String blogTextPreview) {
		this.blogTextPreview = blogTextPreview;
	}
	public DateTime getCreatedOn() {
		return createdOn;
	}
	public void setCreatedOn(DateTime createdOn) {
		this.createdOn = createdOn;
	}
	public boolean isPublished() {
		return isPublished;
	}
	public void setPublished(boolean isPublished) {
		this.isPublished = isPublished;
	}
	public String getViewPermission() {
		return viewPermission;
	}
	public void setViewPermission(String viewPermission) {
		this.viewPermission = viewPermission;
	}
	public String getCommentPermission() {
		return commentPermission;
	}
	public void setCommentPermission(String commentPermission) {
		this.commentPermission = commentPermission;
	}
	public String getPermalink() {
		return permalink;
	}
	public void setPermalink(String permalink) {
		this.permalink = permalink;
	}
	public String getCommunityKey() {
		return communityKey;
	}
	public void setCommunityKey(String communityKey) {
		this.communityKey = communityKey;
	}
	public String getCommunityName() {
		return communityName;
	}
	public void setCommunityName(String communityName) {
		this.communityName = communityName;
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
	public boolean isRecommended() {
		return isRecommended;
	}
	public void setRecommended(boolean isRecommended) {
		this.isRecommended = isRecommended;
	}
	public int getRecommendationCount() {
		return recommendationCount;
	}
	public void setRecommendationCount(int recommendationCount) {
		this.recommendationCount = recommendationCount;
	}
	public int getRatingCount() {
		return ratingCount;
	}
	public void setRatingCount(int ratingCount) {
		this.ratingCount = ratingCount;
	}
	public int getViewCount() {
		return viewCount;
	}
	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}
	public int getCommentCount() {
		return commentCount;
	}
	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}
	/**
	 * This returns the stored list itself, so adding or removing items through the result changes
	 * this entry's comments.
	 */
	public List<BlogComment> getComments() {
		return comments;
	}
	public void setComments(List<BlogComment> comments) {
		this.comments = comments;
	}
	/**
	 * Like getComments, this hands out the stored list, so changes to the result affect this
	 * entry.
	 */
	public List<BlogRelatedLink> getRelatedLinks() {
		return relatedLinks;
	}

	public void setRelatedLinks(List<BlogRelatedLink> relatedLinks) {
		this.relatedLinks = relatedLinks;
	}
	
	public boolean isAuthorCompany() {
		return isAuthorCompany;
	}

	/**
	 * The flag is changed only through SetIsAuthorCompany with a capital S; no setAuthorCompany
	 * exists.
	 */
	public void SetIsAuthorCompany(boolean isAuthorCompany) {
		this.isAuthorCompany = isAuthorCompany;
	}
	
	@Override
	public String toString() {
		// The result takes the form "title | text | community | author" and is lowercased as a
		// whole. For example, title "Hello", text "Big News", community "Team" and author "Ann"
		// give "hello | big news | team | ann". A null field prints as "null". The no-argument
		// toLowerCase() uses the default locale.
		return String.format("%s | %s | %s | %s", blogTitle, blogText, communityName, authorDisplayName).toLowerCase();
	}
}
