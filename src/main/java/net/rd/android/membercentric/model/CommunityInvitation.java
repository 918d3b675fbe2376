/*
 * Holds one invitation to join a community as an inbox entry: keys, display text, two image links,
 * two timestamps and two flags, all supplied together through the constructor. It meets the inbox
 * contract by reporting the invitation key as its key and the community-invitation string from
 * Constants as its type. Dates are stored as given but read back shifted into the device's default
 * time zone. toString builds a lowercase line of names and text. Setters replace single fields
 * afterwards with no checks, so the object is freely mutable after construction.
 */
package net.rd.android.membercentric.model;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CommunityInvitation extends InboxItem {

    private String communityInvitationKey = "";
    private String contactKey = "";
    private String communityKey = "";
    private String communityName = "";
    private String invitedByContactKey = "";
    private String invitedByDisplayName = "";
    private String invitationText = "";
    private String contactFirstLast = "";
    private String contactName = "";
    private String comment = "";
    private String linkToInvitedBySmallImage = "";
    private String linkToInvitedByLargeImage = "";
    /**
     * The two timestamps keep whatever zone they were given; only the getters below convert them,
     * so comparisons made on the stored values see the original zone.
     */
    private DateTime invitedOn = DateTime.now();
    private DateTime endDate = DateTime.now();
    private boolean isActive = true;
    private boolean isSenderCompany = false;

    /**
     * Assigns every field straight from its argument with no checks. Since this is the only
     * constructor, the empty-string, current-time and flag initializers above are always
     * overwritten, and a null argument is kept as null rather than falling back to a default.
     */
    public CommunityInvitation(String communityInvitationKey, String contactKey, String communityKey,
                               String communityName, String invitedByContactKey, String invitedByDisplayName,
                               String invitationText, String contactFirstLast, String contactName,
                               String comment, String linkToInvitedBySmallImage,
                               String linkToInvitedByLargeImage, DateTime invitedOn,
                               DateTime endDate, boolean isActive, boolean isSenderCompany) {
        this.communityInvitationKey = communityInvitationKey;
        this.contactKey = contactKey;
        this.communityKey = communityKey;
        this.communityName = communityName;
        this.invitedByContactKey = invitedByContactKey;
        this.invitedByDisplayName = invitedByDisplayName;
        this.invitationText = invitationText;
        this.contactFirstLast = contactFirstLast;
        this.contactName = contactName;
        this.comment = comment;
        this.linkToInvitedBySmallImage = linkToInvitedBySmallImage;
        this.linkToInvitedByLargeImage = linkToInvitedByLargeImage;
        this.invitedOn = invitedOn;
        this.endDate = endDate;
        this.isActive = isActive;
        this.isSenderCompany = isSenderCompany;
    }

    @Override
    public String getKey() {
        return getCommunityInvitationKey();
    }

    public String getCommunityInvitationKey() {
        return communityInvitationKey;
    }

    public void setCommunityInvitationKey(String communityInvitationKey) {
        this.communityInvitationKey = communityInvitationKey;
    }

    public String getContactKey() {
        return contactKey;
    }

    public void setContactKey(String contactKey) {
        this.contactKey = contactKey;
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

    public String getInvitedByContactKey() {
        return invitedByContactKey;
    }

    public void setInvitedByContactKey(String invitedByContactKey) {
        this.invitedByContactKey = invitedByContactKey;
    }

    public String getInvitedByDisplayName() {
        return invitedByDisplayName;
    }

    public void setInvitedByDisplayName(String invitedByDisplayName) {
        this.invitedByDisplayName = invitedByDisplayName;
    }

    public String getInvitationText() {
        return invitationText;
    }

    public void setInvitationText(String invitationText) {
        this.invitationText = invitationText;
    }

    public String getContactFirstLast() {
        return contactFirstLast;
    }

    public void setContactFirstLast(String contactFirstLast) {
        this.contactFirstLast = contactFirstLast;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getLinkToInvitedBySmallImage() {
        return linkToInvitedBySmallImage;
    }

    public void setLinkToInvitedBySmallImage(String linkToInvitedBySmallImage) {
        this.linkToInvitedBySmallImage = linkToInvitedBySmallImage;
    }

    public String getLinkToInvitedByLargeImage() {
        return linkToInvitedByLargeImage;
    }

    public void setLinkToInvitedByLargeImage(String linkToInvitedByLargeImage) {
        this.linkToInvitedByLargeImage = linkToInvitedByLargeImage;
    }

    public DateTime getInvitedOn() {
        // Returns a new DateTime for the same instant in the default zone; for example, a stored
        // 15:00 UTC reads back as 17:00 when the default zone is UTC+2. A null stored value throws
        // NullPointerException here.
        return invitedOn.withZone(DateTimeZone.getDefault());
    }

    public void setInvitedOn(DateTime invitedOn) {
        this.invitedOn = invitedOn;
    }

    public DateTime getEndDate() {
        // Converted the same way as getInvitedOn, so callers never see the zone the end date was
        // stored with.
        return endDate.withZone(DateTimeZone.getDefault());
    }

    public void setEndDate(DateTime endDate) {
        this.endDate = endDate;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isSenderCompany() {
        return isSenderCompany;
    }

    public void setSenderCompany(boolean senderCompany) {
        isSenderCompany = senderCompany;
    }

    public String toString(){
        // Joins contact first-last, contact name, inviter display name and invitation text with "
        // | " and lowercases the result with the default locale; for example "First Last", "Nick",
        // "Host", "Join Us" gives "first last | nick | host | join us". A null field shows up as
        // "null".
        return (contactFirstLast + " | " + contactName + " | " +
                invitedByDisplayName + " | " + invitationText).toLowerCase();
    }

    @Override
    public String getType() {
        // Returns the same value that Constants lists beside the friend-request and message inbox
        // types, so code that branches on getType treats this item as a community invitation.
        return Constants.INBOX_ITEM_TYPE_COMMUNITYINVITATION;
    }
}
