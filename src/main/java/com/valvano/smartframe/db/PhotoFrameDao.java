package com.valvano.smartframe.db;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

/**
 * Queries and writes for the SentHistory table, used through BaseAppDB's getPhotoFrameDao.
 */
@Dao
public interface PhotoFrameDao {



    /**
     * REPLACE means inserting a bean whose id already exists overwrites that row; the return value
     * is the row id.
     */
    @Insert( onConflict = OnConflictStrategy.REPLACE)
    public long insertSentHistory(SentHistoryBean bean);

    /**
     * Returns the number of rows removed, 0 or 1 since id is the primary key.
     */
    @Query("DELETE FROM SentHistory WHERE id = :id")
    public int deleteSentHistoryById(int id);

    /**
     * Matches the row by primary key and returns how many rows changed.
     */
    @Update
    public int updateSentHistory(SentHistoryBean bean);

    @Query("SELECT * FROM SentHistory WHERE id= :id")
    public SentHistoryBean findSentHistoryById(int id);


    /**
     * The return type is a single bean, so only one matching row is returned even when several ids
     * match.
     */
    @Query("SELECT * FROM SentHistory WHERE id IN (:ids)")
    public SentHistoryBean findSentHistoryByIds(int[] ids);

    /**
     * Sorts by the time column, largest value first.
     */
    @Query("SELECT * FROM SentHistory ORDER BY time DESC")
    public List<SentHistoryBean> getAllSentHistory();

}
