/*
 * Room database holding the single SentHistory entity. getInstance builds one shared instance on
 * first use and returns it after that.
 */
package com.valvano.smartframe.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;
import android.support.annotation.NonNull;

@Database(entities = {SentHistoryBean.class}, version = 1, exportSchema = true)
public abstract class BaseAppDB extends RoomDatabase {

    // File name of the database on the device; changing it opens a new empty database.
    private static final String DB_NAME = "frame_phone_send.db";

    private static volatile BaseAppDB instance;

    public abstract PhotoFrameDao getPhotoFrameDao();

    // synchronized makes the null check and create atomic, so two threads can't build two
    // instances.
    public static synchronized BaseAppDB getInstance(Context context) {
        if (instance == null) {
            instance = create(context);
        }
        return instance;
    }

    // Main-thread queries are allowed, which DBUtils relies on for its synchronous lookups and
    // deletes.
    private static BaseAppDB create(Context context) {
        return Room.databaseBuilder(context, BaseAppDB.class, DB_NAME)
                .allowMainThreadQueries()
                .build();
    }

    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {}
    };
}
