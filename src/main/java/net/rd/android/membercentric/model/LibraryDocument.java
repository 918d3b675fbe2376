/*
 * Holds one library document with its author snapshot, recommendation and favourite state, and
 * three child lists of comments, attachments and related links. The constructor assigns every
 * field from its nineteen arguments, and the getters and setters then expose each value as stored,
 * with the lists passed and returned by reference. toString gives a lower-cased join of the title,
 * the description and the author names.
 */
package net.rd.android.membercentric.model;

import java.util.List;

import org.joda.time.DateTime;

public class LibraryDocument {

    /**
     * As in LibraryComment, these empty-string defaults are always replaced by the constructor's
     * arguments, nulls included.
     */
    private String documentKey = "";
    private String documentTitle = "";
    private String description = "";
    private String libraryKey = "";
    private String authorContactKey = "";
    private String authorFirstName = "";
    private String authorLastName = "";
    private String authorDisplayName = "";
    private String authorPictureUrl = "";
    private String authorCompanyName = "";
    private String authorCompanyTitle = "";
    private DateTime postedOn = new DateTime();
    private int recommendationCount = 0;
    private boolean isFavorite = false;
    private boolean isRecommended = false;
    private boolean isAuthorCompany = false;
    /**
     * The three lists have no initializer, so they hold exactly what the constructor or a setter
     * passed; if a caller passes null, the getter returns null.
     */
    private List<LibraryComment> comments;
    private List<LibraryFile> attachments;
    private List<LibraryRelatedLink> relatedLinks;

    /**
     * isAuthorCompany is the last parameter, after the three lists rather than beside the other
     * author fields, so positional calls must put it there. Eleven of the nineteen parameters are
     * String, and swapping two of them still compiles.
     */
    public LibraryDocument(String documentKey, String documentTitle, String description, String libraryKey,
                           String authorContactKey, String authorFirstName, String authorLastName, String authorDisplayName, String authorPictureUrl,
                           String authorCompanyName, String authorCompanyTitle, DateTime postedOn, int recommendationCount, boolean isFavorite,
                           boolean isRecommended, List<LibraryComment> comments, List<LibraryFile> attachments, List<LibraryRelatedLink> relatedLinks,
                           boolean isAuthorCompany) {
        this.documentKey = documentKey;
        this.documentTitle = documentTitle;
        this.description = description;
        this.libraryKey = libraryKey;
        this.authorContactKey = authorContactKey;
        this.authorFirstName = authorFirstName;
        this.authorLastName = authorLastName;
        this.authorDisplayName = authorDisplayName;
        this.authorPictureUrl = authorPictureUrl;
        this.authorCompanyName = authorCompanyName;
        this.authorCompanyTitle = authorCompanyTitle;
        this.postedOn = postedOn;
        this.recommendationCount = recommendationCount;
        this.isFavorite = isFavorite;
        this.isRecommended = isRecommended;
        // The list references are stored as given, so later changes to a list the caller passed in
        // show up through getComments, getAttachments and getRelatedLinks, and changes made
        // through those getters reach the caller's list.
        this.comments = comments;
        this.attachments = attachments;
        this.relatedLinks = relatedLinks;
        this.isAuthorCompany = isAuthorCompany;
    }

    public String getDocumentKey() {
        return documentKey;
    }

    public void setDocumentKey(String documentKey) {
        this.documentKey = documentKey;
    }

    public String getDocumentTitle() {
        return documentTitle;
    }

    public void setDocumentTitle(String documentTitle) {
        this.documentTitle = documentTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLibraryKey() {
        return libraryKey;
    }

    public void setLibraryKey(String libraryKey) {
        this.libraryKey = libraryKey;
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

    public DateTime getPostedOn() {
        return postedOn;
    }

    public void setPostedOn(DateTime postedOn) {
        this.postedOn = postedOn;
    }

    public int getRecommendationCount() {
        return recommendationCount;
    }

    /**
     * There is no range check: any int, negative included, is stored, and nothing here keeps the
     * count in step with isRecommended.
     */
    public void setRecommendationCount(int recommendationCount) {
        this.recommendationCount = recommendationCount;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public boolean isRecommended() {
        return isRecommended;
    }

    public void setRecommended(boolean isRecommended) {
        this.isRecommended = isRecommended;
    }

    public List<LibraryComment> getComments() {
        return comments;
    }

    public void setComments(List<LibraryComment> comments) {
        this.comments = comments;
    }

    public List<LibraryFile> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<LibraryFile> attachments) {
        this.attachments = attachments;
    }

    public List<LibraryRelatedLink> getRelatedLinks() {
        return relatedLinks;
    }

    public void setRelatedLinks(List<LibraryRelatedLink> relatedLinks) {
        this.relatedLinks = relatedLinks;
    }

    public boolean isAuthorCompany() {
        return isAuthorCompany;
    }

    public void setAuthorCompany(boolean isAuthorCompany) {
        this.isAuthorCompany = isAuthorCompany;
    }

    @Override
    public String toString() {
        // Example: title "Budget", description "Q1 plan", display name "First Last", first name
        // "First" and last name "Last" give "budget | q1 plan | first last | first | last". A null
        // field appears as the text "null", and the keys, dates, flags and lists are left out.
        // toLowerCase uses the default locale.
        String s = this.documentTitle + " | " + this.description + " | " + this.authorDisplayName + " | " + this.authorFirstName + " | " + this.authorLastName;
        return s.toLowerCase();
    }
}
