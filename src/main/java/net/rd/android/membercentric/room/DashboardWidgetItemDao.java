/*
 * Declares the Room operations on DashboardWidgetItem rows: replacing inserts, deletes matched by
 * id, and two lookups scoped to a tenant, which DashboardWidgetItemDao_Impl carries out against
 * the database.
 */
package net.rd.android.membercentric.room;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import java.util.List;

import static android.arch.persistence.room.OnConflictStrategy.REPLACE;

/**
 * Main entry point to {@link DashboardWidgetItem}
 */
@Dao
public interface DashboardWidgetItemDao {

    /**
     * With REPLACE, a row whose id already exists is overwritten instead of raising a conflict.
     */
    @Insert(onConflict = REPLACE)
    void insert(List<DashboardWidgetItem> candidate);

    @Insert(onConflict = REPLACE)
    void insert(DashboardWidgetItem candidate);

    @Delete
    void delete(List<DashboardWidgetItem> candidates);

    @Delete
    void delete(DashboardWidgetItem candidate);

    /**
     * Rows with equal sortOrder are ordered by itemType and then by extraData.
     */
    @Query("SELECT * FROM DashboardWidgetItem WHERE tenantCode = :tenantCode ORDER BY sortOrder, itemType, extraData")
    List<DashboardWidgetItem> getItems(String tenantCode);

    /**
     * If several rows share a tenantCode and itemType, only the first one is returned; no match
     * gives null.
     */
    @Query("SELECT * FROM DashboardWidgetItem WHERE tenantCode = :tenantCode AND itemType = :itemType")
    DashboardWidgetItem getItem(String tenantCode, int itemType);
}
