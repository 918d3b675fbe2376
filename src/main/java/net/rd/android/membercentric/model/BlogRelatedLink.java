/*
 * Holds one related link as a mutable value: the link's own key, the key of the item it belongs
 * to, the URL and the creator's contact key. All four are set through the constructor and read or
 * changed through plain getters and setters.
 */
package net.rd.android.membercentric.model;

public class BlogRelatedLink
{
	//Private fields
	private String relatedLinkKey = "";
	private String itemKey = "";
	private String url = "";
	/**
	 * Unlike the other three fields, this one has no "" initializer and defaults to null, though
	 * the only constructor assigns it anyway.
	 */
	private String createdByContactKey;
	
	//Constructor
	public BlogRelatedLink(String relatedLinkKey, String itemKey, String url,
			String createdByContactKey) {
		super();
		this.relatedLinkKey = relatedLinkKey;
		this.itemKey = itemKey;
		this.url = url;
		this.createdByContactKey = createdByContactKey;
	}
	
	//Getters - Setters
	public String getRelatedLinkKey() {
		return relatedLinkKey;
	}
	public void setRelatedLinkKey(String relatedLinkKey) {
		this.relatedLinkKey = relatedLinkKey;
	}
	public String getItemKey() {
		return itemKey;
	}
	public void setItemKey(String itemKey) {
		this.itemKey = itemKey;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getCreatedByContactKey() {
		return createdByContactKey;
	}
	public void setCreatedByContactKey(String createdByContactKey) {
		this.createdByContactKey = createdByContactKey;
	}
}
