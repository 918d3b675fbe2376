/*
 * Holds a community's descriptive data. This covers its key, name, description and HTML, the keys
 * and names of its library and discussion, and its type code and type name. It also holds a
 * snapshot of its creator, its creation time, a subscription flag, two member-permission flags, a
 * size, and counts of blogs, documents, members and discussions. An object is built either empty
 * and filled through setters, or all at once through the 24-argument constructor. No method
 * derives one value from another, so every count is simply what the caller supplied.
 */
package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

public class Community
{
	//Private fields
	private String communityKey = "";
	private String communityName = "";
	private String description = "";
	private String html = "";
	private String libraryKey = "";
	private String libraryName = "";
	private String discussionKey = "";
	private String discussionName = "";
	/**
	 * isSubscribedToDiscussion, allowMemberCreatedEvents and canMembersInviteOthers all start
	 * true, so an object built empty reports all three as true until a setter changes them.
	 */
	private boolean isSubscribedToDiscussion = true;
	/**
	 * communitySize and memberCount are separate ints; neither is computed from or checked against
	 * the other here.
	 */
	private int communitySize = 0;
	private String communityType = "";
	private String communityTypeName = "";
	private String creatorContactKey = "";
	private String creatorFirstName = "";
	private String creatorLastName = "";
	private String creatorDisplayName = "";
	private String creatorPictureUrl = "";
	/**
	 * DateTime.now() runs once per object, at construction, in the default time zone. Two
	 * Community objects built empty at different moments therefore carry different creation times.
	 */
	private DateTime createdOn = DateTime.now();
	private boolean allowMemberCreatedEvents = true;
	private boolean canMembersInviteOthers = true;
	private int blogCount = 0;
	private int documentCount = 0;
	private int memberCount = 0;
	private int discussionCount = 0;
	
	/**
	 * The empty constructor keeps every field initializer: strings are "", counts are 0, the three
	 * flags are true and createdOn is the construction time. A caller that fills the object
	 * through setters gets these values for any field it skips.
	 */
	public Community(){
		
	}
	
	/**
	 * The full constructor assigns all 24 fields from the arguments in declaration order,
	 * replacing every initializer. A null string or createdOn is stored as null, not as "" or the
	 * current time.
	 */
	public Community(String communityKey, String communityName,
			String description, String html, String libraryKey,
			String libraryName, String discussionKey, String discussionName,
			boolean isSubscribedToDiscussion, int communitySize,
			String communityType, String communityTypeName,
			String creatorContactKey, String creatorFirstName,
			String creatorLastName, String creatorDisplayName,
			String creatorPictureUrl, DateTime createdOn,
			boolean allowMemberCreatedEvents, boolean canMembersInviteOthers,
			int blogCount, int documentCount, int memberCount,
			int discussionCount) {
		super();
		this.communityKey = communityKey;
		this.communityName = communityName;
		this.description = description;
		this.html = html;
		this.libraryKey = libraryKey;
		this.libraryName = libraryName;
		this.discussionKey = discussionKey;
		this.discussionName = discussionName;
		this.isSubscribedToDiscussion = isSubscribedToDiscussion;
		this.communitySize = communitySize;
		this.communityType = communityType;
		this.communityTypeName = communityTypeName;
		this.creatorContactKey = creatorContactKey;
		this.creatorFirstName = creatorFirstName;
		this.creatorLastName = creatorLastName;
		this.creatorDisplayName = creatorDisplayName;
		this.creatorPictureUrl = creatorPictureUrl;
		this.createdOn = createdOn;
		this.allowMemberCreatedEvents = allowMemberCreatedEvents;
		this.canMembersInviteOthers = canMembersInviteOthers;
		this.blogCount = blogCount;
		this.documentCount = documentCount;
		this.memberCount = memberCount;
		this.discussionCount = discussionCount;
	}
	
	//Getters - Setters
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
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getHtml() {
		return html;
	}
	public void setHtml(String html) {
		this.html = html;
	}
	public String getLibraryKey() {
		return libraryKey;
	}
	public void setLibraryKey(String libraryKey) {
		this.libraryKey = libraryKey;
	}
	public String getLibraryName() {
		return libraryName;
	}
	public void setLibraryName(String libraryName) {
		this.libraryName = libraryName;
	}
	public String getDiscussionKey() {
		return discussionKey;
	}
	public void setDiscussionKey(String discussionKey) {
		this.discussionKey = discussionKey;
	}
	public String getDiscussionName() {
		return discussionName;
	}
	public void setDiscussionName(String discussionName) {
		this.discussionName = discussionName;
	}
	/**
	 * The boolean getters use the is prefix on the full field name. This gives
	 * isSubscribedToDiscussion, isAllowMemberCreatedEvents and isCanMembersInviteOthers.
	 */
	public boolean isSubscribedToDiscussion() {
		return isSubscribedToDiscussion;
	}
	/**
	 * The setter drops the is prefix, so the subscription flag is changed through
	 * setSubscribedToDiscussion.
	 */
	public void setSubscribedToDiscussion(boolean isSubscribedToDiscussion) {
		this.isSubscribedToDiscussion = isSubscribedToDiscussion;
	}
	public int getCommunitySize() {
		return communitySize;
	}
	public void setCommunitySize(int communitySize) {
		this.communitySize = communitySize;
	}
	public String getCommunityType() {
		return communityType;
	}
	public void setCommunityType(String communityType) {
		this.communityType = communityType;
	}
	public String getCommunityTypeName() {
		return communityTypeName;
	}
	public void setCommunityTypeName(String communityTypeName) {
		this.communityTypeName = communityTypeName;
	}
	public String getCreatorContactKey() {
		return creatorContactKey;
	}
	public void setCreatorContactKey(String creatorContactKey) {
		this.creatorContactKey = creatorContactKey;
	}
	public String getCreatorFirstName() {
		return creatorFirstName;
	}
	public void setCreatorFirstName(String creatorFirstName) {
		this.creatorFirstName = creatorFirstName;
	}
	public String getCreatorLastName() {
		return creatorLastName;
	}
	public void setCreatorLastName(String creatorLastName) {
		this.creatorLastName = creatorLastName;
	}
	public String getCreatorDisplayName() {
		return creatorDisplayName;
	}
	public void setCreatorDisplayName(String creatorDisplayName) {
		this.creatorDisplayName = creatorDisplayName;
	}
	public String getCreatorPictureUrl() {
		return creatorPictureUrl;
	}
	public void setCreatorPictureUrl(String creatorPictureUrl) {
		this.creatorPictureUrl = creatorPictureUrl;
	}
	public DateTime getCreatedOn() {
		return createdOn;
	}
	public void setCreatedOn(DateTime createdOn) {
		this.createdOn = createdOn;
	}
	/**
	 * This returns allowMemberCreatedEvents exactly as stored; nothing here enforces the flag.
	 */
	public boolean isAllowMemberCreatedEvents() {
		return allowMemberCreatedEvents;
	}
	public void setAllowMemberCreatedEvents(boolean allowMemberCreatedEvents) {
		this.allowMemberCreatedEvents = allowMemberCreatedEvents;
	}
	public boolean isCanMembersInviteOthers() {
		return canMembersInviteOthers;
	}
	public void setCanMembersInviteOthers(boolean canMembersInviteOthers) {
		this.canMembersInviteOthers = canMembersInviteOthers;
	}
	public int getBlogCount() {
		return blogCount;
	}
	public void setBlogCount(int blogCount) {
		this.blogCount = blogCount;
	}
	public int getDocumentCount() {
		return documentCount;
	}
	public void setDocumentCount(int documentCount) {
		this.documentCount = documentCount;
	}
	public int getMemberCount() {
		return memberCount;
	}
	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}
	/**
	 * discussionCount is independent of discussionKey and discussionName; setting a count does not
	 * require a discussion key, and the reverse holds too.
	 */
	public int getDiscussionCount() {
		return discussionCount;
	}
	public void setDiscussionCount(int discussionCount) {
		this.discussionCount = discussionCount;
	}
}
