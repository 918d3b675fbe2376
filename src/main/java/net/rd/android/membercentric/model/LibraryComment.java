/*
 * Holds one comment and a snapshot of its author's profile fields as plain values, with no
 * behaviour beyond getters and setters. The only constructor assigns every field from its
 * arguments, so a caller supplies the whole record at once and may then change single fields
 * through the public setters.
 */
package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

public class LibraryComment {

    /**
     * These initial values never survive construction: the single constructor overwrites every
     * field with its argument, so a null passed in is stored as null and the empty-string defaults
     * give no protection.
     */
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
     * Its setter is named setIsAuthorCompany, while LibraryDocument names the same setter
     * setAuthorCompany, so code copied between the two models must use the right name.
     */
    private boolean isAuthorCompany = false;

    /**
     * Parameters follow the field order exactly, and nine of the eleven are String, so a
     * positional call that swaps two adjacent String arguments still compiles.
     */
    public LibraryComment(String commentKey, String commentBody, DateTime createdOn, String authorContactKey,
                          String authorFirstName, String authorLastName, String authorDisplayName, String authorPictureUrl,
                          String authorCompanyName, String authorCompanyTitle, boolean isAuthorCompany) {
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

    /**
     * Returns the stored DateTime as is, with no zone conversion, unlike Tweet.getPostedAt.
     */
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

    public boolean isAuthorCompany() {
        return isAuthorCompany;
    }

    public void setIsAuthorCompany(boolean isAuthorCompany) {
        this.isAuthorCompany = isAuthorCompany;
    }
}
