/*
 * Declares Room operations on MyOrg rows: single and bulk inserts that replace existing rows,
 * delete by tenantCode, the full list ordered by tenantCode, and a lookup for a single tenant.
 */
package net.rd.android.membercentric.room;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import java.util.List;

import static android.arch.persistence.room.OnConflictStrategy.REPLACE;

/**
 * Main entry point to {@link MyOrg}
 */
@Dao
public interface MyOrgDao {

    /**
     * REPLACE overwrites any existing row with the same tenantCode instead of failing.
     */
    @Insert(onConflict = REPLACE)
    void insertAll(List<MyOrg> candidate);

    @Insert(onConflict = REPLACE)
    void insert(MyOrg candidate);

    @Delete
    void delete(MyOrg candidate);

    @Query("SELECT * FROM MyOrg ORDER BY tenantCode")
    List<MyOrg> getAll();

    /**
     * The lookup returns null when no row has that tenantCode.
     */
    @Query("SELECT * FROM MyOrg WHERE tenantCode = (:tenantCode)")
    MyOrg get(String tenantCode);
}
