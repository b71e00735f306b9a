// Stand-in for ORMDroid's ORMDroidApplication: opens the app's SQLite database for the entities.
package com.roscopeco.ormdroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the database that Entity and Query work on. initialize replaces any earlier state.
 */
public class ORMDroidApplication {

    private static SQLiteDatabase database;
    private static final Set<Class<?>> createdTables = new HashSet<>();

    /** Opens (or creates) the app's ORMDroid database. */
    public static synchronized void initialize(Context context) {
        if (database != null) {
            database.close();
        }
        database = context.openOrCreateDatabase("ormdroid.db", Context.MODE_PRIVATE, null);
        createdTables.clear();
    }

    /** The database, with the table of the given entity class created on first use. */
    static synchronized SQLiteDatabase getDatabase(Class<? extends Entity> type) {
        if (createdTables.add(type)) {
            database.execSQL(Entity.createTableSql(type));
        }
        return database;
    }
}
