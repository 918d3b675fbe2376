/*
 * Represents a friend request as an inbox entry: getKey returns the request record key and getType
 * returns the fixed string "FriendRequest", distinct from the "InboxMessage" string of the other
 * subclass. It holds the contact keys involved, three dates, names, and links to a profile and two
 * images; the constructor sets all of them and setters can change them. The date getters convert
 * the stored value into the device's default time zone on each read, while the setters store dates
 * as given.
 */
package net.rd.android.membercentric.model;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class FriendRequest extends InboxItem {

	/**
	 * The constructor replaces these values, null included; isActive and isSenderCompany likewise
	 * keep their starting true and false only until then.
	 */
	private String friendRequestRecordKey = "";
	private String requestorContactKey = "";
	private String requesteeContactKey = "";
	private String requestedByContactKey = "";
	private DateTime invitedOn = DateTime.now();
	private DateTime acceptedOn = DateTime.now();
	private boolean isActive = true;
	private DateTime requestedDate = DateTime.now();
	private String firstName = "";
	private String lastName = "";
	private String displayName = "";
	private String linkToProfile = "";
	private String linkToSmallImage = "";
	private String linkToLargeImage = "";
	private boolean isSenderCompany = false;

	/**
	 * Fifteen positional parameters, mostly Strings and DateTimes, so swapping two of the same
	 * type still compiles; callers must keep this order.
	 */
	public FriendRequest(
			String friendRequestRecordKey,
			String requestorContactKey,
			String requesteeContactKey,
			String requestedByContactKey,
			DateTime invitedOn,
			DateTime acceptedOn,
			boolean isActive,
			DateTime requestedDate,
			String firstName,
			String lastName,
			String displayName,
			String linkToProfile,
			String linkToSmallImage,
			String linkToLargeImage,
			boolean isSenderCompany) {
		super();
		this.friendRequestRecordKey = friendRequestRecordKey;
		this.requestorContactKey = requestorContactKey;
		this.requesteeContactKey = requesteeContactKey;
		this.requestedByContactKey = requestedByContactKey;
		this.invitedOn = invitedOn;
		this.acceptedOn = acceptedOn;
		this.isActive = isActive;
		this.requestedDate = requestedDate;
		this.firstName = firstName;
		this.lastName = lastName;
		this.displayName = displayName;
		this.linkToProfile = linkToProfile;
		this.linkToSmallImage = linkToSmallImage;
		this.linkToLargeImage = linkToLargeImage;
		this.isSenderCompany = isSenderCompany;
	}

	@Override
	public String getKey() {
		// Goes through the public getter, so the InboxItem key and getFriendRequestRecordKey
		// always agree.
		return this.getFriendRequestRecordKey();
	}

	public String getFriendRequestRecordKey() {
		return friendRequestRecordKey;
	}

	public void setFriendRequestRecordKey(String friendRequestRecordKey) {
		this.friendRequestRecordKey = friendRequestRecordKey;
	}

	public String getRequestorContactKey() {
		return requestorContactKey;
	}

	public void setRequestorContactKey(String requestorContactKey) {
		this.requestorContactKey = requestorContactKey;
	}

	public String getRequesteeContactKey() {
		return requesteeContactKey;
	}

	public void setRequesteeContactKey(String requesteeContactKey) {
		this.requesteeContactKey = requesteeContactKey;
	}

	public String getRequestedByContactKey() {
		return requestedByContactKey;
	}

	public void setRequestedByContactKey(String requestedByContactKey) {
		this.requestedByContactKey = requestedByContactKey;
	}

	public DateTime getInvitedOn() {
		// withZone keeps the same instant and changes only the zone used for its fields, e.g.
		// 12:00 UTC reads as 14:00 on a device set to UTC+2. The stored value is left unchanged,
		// and a null stored date throws NullPointerException here.
		return invitedOn.withZone(DateTimeZone.getDefault());
	}

	public void setInvitedOn(DateTime invitedOn) {
		this.invitedOn = invitedOn;
	}

	public DateTime getAcceptedOn() {
		// Same default-zone conversion as getInvitedOn.
		return acceptedOn.withZone(DateTimeZone.getDefault());
	}

	public void setAcceptedOn(DateTime acceptedOn) {
		this.acceptedOn = acceptedOn;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public DateTime getRequestedDate() {
		// Same conversion, so the raw value passed to setRequestedDate is never returned in its
		// original zone.
		return requestedDate.withZone(DateTimeZone.getDefault());
	}

	public void setRequestedDate(DateTime requestedDate) {
		this.requestedDate = requestedDate;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getLinkToProfile() {
		return linkToProfile;
	}

	public void setLinkToProfile(String linkToProfile) {
		this.linkToProfile = linkToProfile;
	}

	public String getLinkToSmallImage() {
		return linkToSmallImage;
	}

	public void setLinkToSmallImage(String linkToSmallImage) {
		this.linkToSmallImage = linkToSmallImage;
	}

	public String getLinkToLargeImage() {
		return linkToLargeImage;
	}

	public void setLinkToLargeImage(String linkToLargeImage) {
		this.linkToLargeImage = linkToLargeImage;
	}

	public boolean isSenderCompany() {
		return isSenderCompany;
	}

	public void setSenderCompany(boolean isSenderCompany) {
		this.isSenderCompany = isSenderCompany;
	}

	@Override
	public String toString() {
		// Uses only the display name, lower-cased, unlike the multi-field strings of the message
		// classes.
		return displayName.toLowerCase();
	}

	@Override
	public String getType() {
		return "FriendRequest";
	}
}
