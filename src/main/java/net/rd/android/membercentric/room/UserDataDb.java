/*
 * Room database for user-specific data holding the MyOrg and DashboardWidgetItem tables at schema
 * version 1. Each abstract accessor returns the DAO for one table.
 */
package net.rd.android.membercentric.room;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

/**
 * MemberCentric user-specific data
 */
@Database(entities = {MyOrg.class, DashboardWidgetItem.class}, version = 1)
public abstract class UserDataDb extends RoomDatabase {
    public abstract MyOrgDao myOrgDao();

    public abstract DashboardWidgetItemDao dashboardWidgetItemDao();
}
