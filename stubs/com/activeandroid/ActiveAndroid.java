// Stand-in for ActiveAndroid's ActiveAndroid: opens the app's SQLite database for the Models.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds the database the Models and queries work on. initialize replaces any earlier state.
 */
public final class ActiveAndroid {

    private static SQLiteDatabase database;
    private static final Set<Class<?>> createdTables = new HashSet<>();
    /** One object per stored row (key: class name + "#" + id), as ActiveAndroid's cache gives. */
    static final Map<String, Model> models = new HashMap<>();

    /** Opens (or creates) the app's ActiveAndroid database. */
    public static synchronized void initialize(Context context) {
        if (database != null) {
            database.close();
        }
        database = context.openOrCreateDatabase("activeandroid.db", Context.MODE_PRIVATE, null);
        createdTables.clear();
        models.clear();
    }

    /** The database, with the table of the given model class created on first use. */
    public static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
        if (createdTables.add(type)) {
            database.execSQL(TableInfo.createTableSql(type));
        }
        return database;
    }
}
