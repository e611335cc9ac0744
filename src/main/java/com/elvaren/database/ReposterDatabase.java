/*
 * Room database for search history. getInstance builds it once under the class lock and returns
 * that same instance afterwards.
 */
package com.elvaren.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class ReposterDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "reposter_database";

    private static ReposterDatabase INSTANCE;

    public static synchronized ReposterDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            // Uses the application context so the singleton never holds on to an Activity.
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                    ReposterDatabase.class, DATABASE_NAME)
                    .build();
        }
        return INSTANCE;
    }

    public abstract SearchHistoryDAO searchHistoryDao();
}
