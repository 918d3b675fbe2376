package net.rd.android.membercentric.room;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * Item displayed in dashboard widget
 */
@Entity
public class DashboardWidgetItem {
    /**
     * The id stays 0 on new objects, and the insert statement turns 0 into NULL so SQLite assigns
     * a new key.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;

    @NonNull
    public String tenantCode = "";

    public int itemType;

    public String extraData;

    public int sortOrder;

    public int badgeCount;

    /**
     * The id is not a parameter, so it stays 0 unless set afterwards, as the DAO does when it
     * reads rows.
     */
    public DashboardWidgetItem(@NonNull String tenantCode, int itemType, String extraData, int sortOrder, int badgeCount) {
        this.tenantCode = tenantCode;
        this.itemType = itemType;
        this.extraData = extraData;
        this.sortOrder = sortOrder;
        this.badgeCount = badgeCount;
    }
}
