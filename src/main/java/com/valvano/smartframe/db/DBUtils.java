/*
 * Wraps the SentHistory DAO for callers. get must run first because it stores the shared database
 * in a static field that every other method reads. The async methods run their query on the RxJava
 * io scheduler and deliver the result to an optional CallBack on the Android main thread; the
 * other two methods query directly on the calling thread.
 */
package com.valvano.smartframe.db;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class DBUtils {
    private static final DBUtils ourInstance = new DBUtils();
    private static BaseAppDB appDB;

    public static DBUtils get(Context context) {
        // Only the first call's context is used; later calls return the same helper and database.
        if (appDB==null) appDB=BaseAppDB.getInstance(context);
        return ourInstance;
    }

    private DBUtils() {

    }

    public void addOrUpdateSentHistory(SentHistoryBean history, CallBack callBack) {
        // The empty string only starts the chain; its value is ignored by map.
        Observable.just("")
                .map((v) -> {
                    SentHistoryBean existing = getSentHistoryBeanById(history.getId());
                    if (existing != null) {
                        // The old row is deleted first, so the insert then makes a fresh row; the
                        // returned rowid could differ from history's id if that id is 0.
                        appDB.getPhotoFrameDao().deleteSentHistoryById(history.getId());
                    }
                    // The callback receives the new row id as a Long.
                    return appDB.getPhotoFrameDao().insertSentHistory(history);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((res) -> {
                    if (callBack!=null) callBack.onCallback(res);
                });
    }





    /**
     * Runs on the caller's thread, which works on the main thread only because the database allows
     * main-thread queries.
     */
    public void deleteSentHistoryBeanById(int id) {
        appDB.getPhotoFrameDao().deleteSentHistoryById(id);
    }

    public void deleteSentHistoryByIdAsync( int id,CallBack callBack) {
        Observable.just("")
                .map((v) -> {
                    // The callback receives the number of rows deleted as an Integer, 0 if no row
                    // had that id.
                    return appDB.getPhotoFrameDao().deleteSentHistoryById(id);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((res) -> {
                    if (callBack!=null) callBack.onCallback(res);
                });
    }

    /**
     * Synchronous; returns null when no row has that id.
     */
    public SentHistoryBean getSentHistoryBeanById(int id) {
        return appDB.getPhotoFrameDao().findSentHistoryById(id);
    }

    public void getAllSentHistoryBean(CallBack callBack) {
        Observable.just("")
                .map((v) -> {
                    // The callback receives a List of SentHistoryBean with the largest time first,
                    // empty if the table has no rows.
                    return appDB.getPhotoFrameDao().getAllSentHistory();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((res) -> {
                    if (callBack!=null) callBack.onCallback(res);
                });
    }


    /**
     * The data argument's type depends on the method, so callers cast it to Long, Integer or List.
     */
    public interface CallBack {
        void onCallback(Object data);
    }
}
