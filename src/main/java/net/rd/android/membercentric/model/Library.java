/*
 * Holds one library of a community: its key, name, description and URL, the community's key and
 * name, its entry count, and two flags, canPost and canView. The constructor sets every field and
 * each has a public setter. toString joins the name, description and community name in lower case.
 */
package net.rd.android.membercentric.model;

public class Library {
	
	private String libraryKey = "";
	private String libraryName = "";
	private String libraryDescription = "";
	private String libraryUrl = "";
	private String communityKey = "";
	private String communityName = "";
	private int entryCount = 0;
	/**
	 * Both flags start true, but the constructor always replaces them with its arguments.
	 */
	private boolean canPost = true;
	private boolean canView = true;

	/**
	 * Positional parameters with six Strings in a row, so swapped arguments still compile; callers
	 * must keep this order.
	 */
	public Library(String libraryKey, String libraryName,
			String libraryDescription, String libraryUrl, String communityKey,
			String communityName, int entryCount, boolean canPost,
			boolean canView) {
		super();
		this.libraryKey = libraryKey;
		this.libraryName = libraryName;
		this.libraryDescription = libraryDescription;
		this.libraryUrl = libraryUrl;
		this.communityKey = communityKey;
		this.communityName = communityName;
		this.entryCount = entryCount;
		this.canPost = canPost;
		this.canView = canView;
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

	public String getLibraryDescription() {
		return libraryDescription;
	}

	public void setLibraryDescription(String libraryDescription) {
		this.libraryDescription = libraryDescription;
	}

	public String getLibraryUrl() {
		return libraryUrl;
	}

	public void setLibraryUrl(String libraryUrl) {
		this.libraryUrl = libraryUrl;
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

	public int getEntryCount() {
		return entryCount;
	}

	public void setEntryCount(int entryCount) {
		this.entryCount = entryCount;
	}

	/**
	 * The getter names put the is prefix before the field name, giving isCanPost and isCanView.
	 */
	public boolean isCanPost() {
		return canPost;
	}

	public void setCanPost(boolean canPost) {
		this.canPost = canPost;
	}

	public boolean isCanView() {
		return canView;
	}

	public void setCanView(boolean canView) {
		this.canView = canView;
	}

	@Override
	public String toString() {
		// Name "Docs", description "Shared files" and community "Board" give "docs | shared files
		// | board"; a null part shows as "null".
		return (libraryName + " | " + libraryDescription + " | " +
				communityName).toLowerCase();
	}
}
