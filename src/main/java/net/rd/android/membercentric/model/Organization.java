/*
 * Holds one tenant's configuration: key and credential strings, names and URLs, announcement
 * filter settings, feeds, sponsorships, menu customisation, colours, about text and a purchase
 * level. A short constructor sets only the tenant code and short name and leaves every other field
 * at its default. The full constructor fills all fields, but keeps the default colours when a
 * colour argument is 0 and keeps the empty label table when the labels are null. Two lookups
 * search the navigation items and the label table, and toString builds lower-cased text from the
 * names and the search terms.
 */
package net.rd.android.membercentric.model;

import java.util.ArrayList;
import java.util.Hashtable;

public class Organization {
	
	/**
	 * These are the initial values of mainColor and hlColor, and the full constructor keeps them
	 * whenever it receives 0 for that colour.
	 */
	private static final int defaultColorMain = 0xff909090;
	private static final int defaultColorHl =  0xff0f68b3;
	
	private String hlIAMKey = "";
	private String hlApiPw = "";
	private String tenantKey = "";
	private String tenantCode = "";
	private String shortName = "";
	private String longName = "";
	private String brandedName = "";
	private String searchTerms = "";
	private String orgUrl = "";
	private String communityUrl = "";
	private String passwordRecoveryUrl = "";
	private String announcementTypes = "";
    /**
     * The field is a boxed Boolean, so the full constructor can store null here; the getter then
     * returns null, and unboxing that value in a caller throws NullPointerException.
     */
    private Boolean includeAnnouncementsWithNoType = false;
	/**
	 * The collections start empty, and the two-argument constructor keeps them that way. The full
	 * constructor replaces each one with its argument, and only customMenuLabels ignores a null.
	 */
	private ArrayList<Feed> feeds = new ArrayList<Feed>();
	private ArrayList<Sponsorship> sponsorships = new ArrayList<Sponsorship>();
	private ArrayList<String> disabledMenuItems = new ArrayList<String>();
	private Hashtable<String,String> customMenuLabels = new Hashtable<String,String>();
	private ArrayList<CustomNavigationItem> customNavigationItems = new ArrayList<CustomNavigationItem>();
	private String logoUrl = "";
	private String supportUrl = "";
	private String esAppName = "";
	private String esAppLogoUrl = "";
	private String esPackageId = "";
	private Long esTenantId = 0L;
	private int mainColor = defaultColorMain;
	private int hlColor = defaultColorHl;
	/**
	 * Unlike the other two colours, this field starts at 0, so a 0 argument leaves it at 0 either
	 * way.
	 */
	private int backgroundColor = 0;
	private String aboutText = "";
	private int purchaseLevel = 0;

	/**
	 * Every other field keeps its initial value: empty strings and collections, the default main
	 * and highlight colours, background 0, purchase level 0 and esTenantId 0.
	 */
	public Organization(String tenantCode, String shortName) {
		setTenantCode(tenantCode);
		setShortName(shortName);
	}

	/**
	 * The parameter order differs from the field order: passwordRecoveryUrl follows supportUrl,
	 * and the three colours come before the es fields. Positional callers of these 29 parameters
	 * must follow this list, not the field declarations.
	 */
	public Organization(String hlIAMKey, String hlApiPw, String tenantKey, String tenantCode, String shortName, String longName, String brandedName, String searchTerms,
						String orgUrl, String communityUrl, String announcementTypes, Boolean includeAnnouncementsWithNoType, ArrayList<Feed> feeds, ArrayList<Sponsorship> sponsorships,
						ArrayList<String> disabledMenuItems, Hashtable<String,String> customMenuLabels, ArrayList<CustomNavigationItem> customNavigationItems,
						String logoUrl, String supportUrl, String passwordRecoveryUrl, int mainColor, int hlColor, int backgroundColor, String esAppName, String esAppLogoUrl,
						String esPackageId, Long esTenantId, String aboutText, int purchaseLevel) {
		
		// Only setCustomMenuLabels and setAboutText alter or filter what they are given; every
		// other setter here stores its argument as is, null included.
		setHlIAMKey(hlIAMKey);
		setHlApiPw(hlApiPw);
		setTenantKey(tenantKey);
		setTenantCode(tenantCode);
		setShortName(shortName);
		setLongName(longName);
		setBrandedName(brandedName);
		setSearchTerms(searchTerms);
		setOrgUrl(orgUrl);
		setCommunityUrl(communityUrl);
		setAnnouncementTypes(announcementTypes);
		setIncludeAnnouncementsWithNoType(includeAnnouncementsWithNoType);
		setFeeds(feeds);
		setSponsorships(sponsorships);
		setDisabledMenuItems(disabledMenuItems);
		setCustomMenuLabels(customMenuLabels);
		setCustomNavigationItems(customNavigationItems);
		setLogoUrl(logoUrl);
		setSupportUrl(supportUrl);
		setPasswordRecoveryUrl(passwordRecoveryUrl);
		setEsAppName(esAppName);
		setEsAppLogoUrl(esAppLogoUrl);
		setEsPackageId(esPackageId);
		setEsTenantId(esTenantId);
		setAboutText(aboutText);
		setPurchaseLevel(purchaseLevel);
		
		// A colour of 0 means "not set" here: mainColor 0 keeps defaultColorMain and hlColor 0
		// keeps defaultColorHl. A real value of 0 can only be stored later through the public
		// setMainColor or setHlColor.
		if (mainColor != 0) {
			setMainColor(mainColor);
		}
		
		if (hlColor != 0) {
			setHlColor(hlColor);
		}
		
		if (backgroundColor != 0) {
			setBackgroundColor(backgroundColor);
		}
	}

	public String getHlIAMKey() {
		return hlIAMKey;
	}

	public void setHlIAMKey(String hlIAMKey) {
		this.hlIAMKey = hlIAMKey;
	}

	public String getHlApiPw() {
		return hlApiPw;
	}

	public void setHlApiPw(String hlApiPw) {
		this.hlApiPw = hlApiPw;
	}

	public String getTenantKey() {
		return tenantKey;
	}

	public void setTenantKey(String tenantKey) {
		this.tenantKey = tenantKey;
	}

	public String getTenantCode() {
		return tenantCode;
	}

	public void setTenantCode(String tenantCode) {
		this.tenantCode = tenantCode;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getLongName() {
		return longName;
	}

	public void setLongName(String longName) {
		this.longName = longName;
	}

	public String getBrandedName() {
		return brandedName;
	}

	public void setBrandedName(String brandedName) {
		this.brandedName = brandedName;
	}

	public String getSearchTerms() {
		return searchTerms;
	}

	public void setSearchTerms(String searchTerms) {
		this.searchTerms = searchTerms;
	}

	public String getOrgUrl() {
		return orgUrl;
	}

	public void setOrgUrl(String orgUrl) {
		this.orgUrl = orgUrl;
	}

	public String getCommunityUrl() {
		return communityUrl;
	}

	public void setCommunityUrl(String communityUrl) {
		this.communityUrl = communityUrl;
	}

	public String getPasswordRecoveryUrl() {
		return passwordRecoveryUrl;
	}

	private void setPasswordRecoveryUrl(String passwordRecoveryUrl) {
		this.passwordRecoveryUrl = passwordRecoveryUrl;
	}

	public String getAnnouncementTypes() {
		return announcementTypes;
	}

	public void setAnnouncementTypes(String announcementTypes) {
		this.announcementTypes = announcementTypes;
	}

    public Boolean getIncludeAnnouncementsWithNoType() {
        return includeAnnouncementsWithNoType;
    }

    private void setIncludeAnnouncementsWithNoType(Boolean includeAnnouncementsWithNoType) {
        this.includeAnnouncementsWithNoType = includeAnnouncementsWithNoType;
    }

	public ArrayList<Feed> getFeeds() {
		return feeds;
	}

	public void setFeeds(ArrayList<Feed> feeds) {
		this.feeds = feeds;
	}

	public ArrayList<Sponsorship> getSponsorships() {
		return sponsorships;
	}

	public void setSponsorships(ArrayList<Sponsorship> sponsorships) {
		this.sponsorships = sponsorships;
	}

	public ArrayList<String> getDisabledMenuItems() {
		return disabledMenuItems;
	}

	public void setDisabledMenuItems(ArrayList<String> disabledMenuItems) {
		this.disabledMenuItems = disabledMenuItems;
	}

	public Hashtable<String,String> getCustomMenuLabels() {
		return customMenuLabels;
	}

	private void setCustomMenuLabels(Hashtable<String,String> customMenuLabels) {
		// A null table is ignored and the field keeps its initial empty Hashtable. This setter is
		// the only place the field is assigned after construction, so alternateLabelForItem can
		// always call get on the table.
		if (customMenuLabels != null) {
			this.customMenuLabels = customMenuLabels;
		}
	}

	public ArrayList<CustomNavigationItem> getCustomNavigationItems() {
		return customNavigationItems;
	}

	private void setCustomNavigationItems(ArrayList<CustomNavigationItem> customNavigationItems) {
		this.customNavigationItems = customNavigationItems;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getSupportUrl() {
		return supportUrl;
	}

	public void setSupportUrl(String supportUrl) {
		this.supportUrl = supportUrl;
	}

	public String getEsAppName() {
		return esAppName;
	}

	public void setEsAppName(String esAppName) {
		this.esAppName = esAppName;
	}

	public String getEsAppLogoUrl() {
		return esAppLogoUrl;
	}

	public void setEsAppLogoUrl(String esAppLogoUrl) {
		this.esAppLogoUrl = esAppLogoUrl;
	}

	public String getEsPackageId() {
		return esPackageId;
	}

	public void setEsPackageId(String esPackageId) {
		this.esPackageId = esPackageId;
	}

	public Long getEsTenantId() {
		return esTenantId;
	}

	public void setEsTenantId(Long esTenantId) {
		this.esTenantId = esTenantId;
	}

	public int getMainColor() {
		return mainColor;
	}

	public void setMainColor(int mainColor) {
		this.mainColor = mainColor;
	}

	public int getHlColor() {
		return hlColor;
	}

	public void setHlColor(int hlColor) {
		this.hlColor = hlColor;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	private void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public String getAboutText() {
		return aboutText;
	}

	private void setAboutText(String aboutText) {
		
		// Three inputs become an empty string: null, the literal text "null" and "". For example,
		// "null" gives "" and "Welcome" is kept. Whitespace-only text such as " " is also stored
		// unchanged.
		if (aboutText != null && !(aboutText.equals("null")) && aboutText.length() > 0) {
			
			this.aboutText = aboutText;
			
		} else {
			
			this.aboutText = "";
		}
	}

	/**
	 * The loop scans every item without stopping, so when several items share a label, the last
	 * one's URL is returned. With no match the result is null. Labels are compared with equals,
	 * which is case-sensitive. A null list, or an item whose getLabel returns null, throws
	 * NullPointerException.
	 */
	public String getCustomNavUrlByLabel(String label) {
		
		String url = null;
		
		for(CustomNavigationItem item : customNavigationItems) {
			
			if (item.getLabel().equals(label)) {
				
				url = item.getUrl();
			}
		}
		
		return url;
	}

	public String alternateLabelForItem(String label) {
		// The label is lower-cased before the lookup, so only lower-case keys in customMenuLabels
		// can be found. With a key "events", both "Events" and "EVENTS" match. A key that is
		// absent returns null, and a null label throws NullPointerException at toLowerCase.
		return this.customMenuLabels.get(label.toLowerCase());
	}

	public int getPurchaseLevel() {
		return purchaseLevel;
	}

	public void setPurchaseLevel(int purchaseLevel) {
		this.purchaseLevel = purchaseLevel;
	}

	@Override
	public String toString() {
		// Example: short name "ABC", long name "Alpha Beta Club", branded name "ABC Go" and search
		// terms "alpha" give "abc | alpha beta club | abc go | alpha". A null field appears as the
		// text "null".
		String s = this.shortName + " | " + this.longName + " | " + this.brandedName + " | " + this.searchTerms;
		return s.toLowerCase();
	}
}
