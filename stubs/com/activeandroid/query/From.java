// Stand-in for ActiveAndroid's From: the table, condition and order of a Select or Delete.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * where takes SQL text with "?" for each argument, the arguments are bound as parameters; orderBy
 * takes SQL text like "sort ASC".
 */
public final class From {

    private final Class<? extends Model> type;
    private final boolean delete;
    private String where;
    private String[] args;
    private String orderBy;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        this.where = clause;
        this.args = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            this.args[i] = TableInfo.toSql(args[i]);
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /** The matching models; a Delete removes them and returns null. */
    public <T extends Model> List<T> execute() {
        if (delete) {
            ActiveAndroid.getDatabase(type).delete(TableInfo.table(type), where, args);
            return null;
        }
        return run(null);
    }

    /** The first matching model, or null. */
    public <T extends Model> T executeSingle() {
        List<T> list = run("1");
        return list.isEmpty() ? null : list.get(0);
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> run(String limit) {
        List<T> list = new ArrayList<>();
        Cursor cursor = ActiveAndroid.getDatabase(type).query(TableInfo.table(type), null, where, args, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                list.add((T) TableInfo.load(type, cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
