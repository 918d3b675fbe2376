/*
 * Room entity for one organisation record keyed by tenantCode. It holds three display names, a
 * logo URL, two colour ints and a flag saying whether widget onboarding has been shown. Room reads
 * and writes the record through its getters and setters. The flag is not a constructor parameter,
 * so it starts false and is set after construction.
 */
package net.rd.android.membercentric.room;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * Value object that can be stored in Room
 */
@Entity
public class MyOrg {
    /**
     * As the primary key, it means inserting another MyOrg with the same tenantCode replaces the
     * stored row under the DAO's REPLACE strategy.
     */
    @PrimaryKey
    @NonNull
    private String tenantCode = "";

    private String shortName;

    private String longName;

    private String brandedName;

    private String logoUrl;

    /**
     * The only constructor always assigns mainColor and hlColor, so these initial values are
     * overwritten on every constructed object.
     */
    private int mainColor = 0xff909090;

    private int hlColor = 0xff0f68b3;

    /**
     * New objects start false; the DAO sets the real value afterwards from the stored 0 or 1.
     */
    private boolean hasShownWidgetOnboarding = false;

    public MyOrg(@NonNull String tenantCode, String shortName, String longName, String brandedName, String logoUrl, int mainColor, int hlColor) {
        this.tenantCode = tenantCode;
        this.shortName = shortName;
        this.longName = longName;
        this.brandedName = brandedName;
        this.logoUrl = logoUrl;
        this.mainColor = mainColor;
        this.hlColor = hlColor;
    }

    @NonNull
    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(@NonNull String tenantCode) {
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

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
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

    public boolean isHasShownWidgetOnboarding() {
        return hasShownWidgetOnboarding;
    }

    public void setHasShownWidgetOnboarding(boolean hasShownWidgetOnboarding) {
        this.hasShownWidgetOnboarding = hasShownWidgetOnboarding;
    }

    @Override
    public String toString() {
        // Joins the three names with " | " and lowercases the result, and a null name appears as
        // "null": shortName "ABC", longName null and brandedName "Abc Co" give "abc | null | abc
        // co".
        return (shortName + " | " + longName + " | " + brandedName).toLowerCase();
    }
}
