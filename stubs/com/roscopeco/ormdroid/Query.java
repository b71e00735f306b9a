// Stand-in for ORMDroid's Query, with the project's own query helpers: selects entities of one class.
package com.roscopeco.ormdroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * A query on the table of one entity class; conditions are joined with AND and their values are
 * bound as parameters.
 */
public class Query<T extends Entity> {

    /** One condition: a column equal to a value. */
    public static class Where {
        private final String column;
        private final String value;

        private Where(String column, String value) {
            this.column = column;
            this.value = value;
        }
    }

    private final Class<T> type;
    private final List<Where> wheres = new ArrayList<>();
    private String order;

    Query(Class<T> type) {
        this.type = type;
    }

    public static Where eql(String column, Object value) {
        return new Where(column, Entity.toSql(value));
    }

    public Query<T> where(Where where) {
        wheres.add(where);
        return this;
    }

    /** SQL order text, e.g. "sort ASC". */
    public Query<T> orderBy(String columnAndDirection) {
        order = columnAndDirection;
        return this;
    }

    /** The first matching entity, or null. */
    public T execute() {
        List<T> list = run(order, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public List<T> executeMulti() {
        return run(order, null);
    }

    /** Deletes the matching rows (all rows without a condition). */
    public void deleteAll() {
        ORMDroidApplication.getDatabase(type).delete(Entity.table(type), selection(), selectionArgs());
    }

    /** At most 200 matching entities, highest id first. */
    public List<T> execute200OrderByIdDesc() {
        return run(Entity.quote(Entity.primaryKey(type).getName()) + " DESC", "200");
    }

    /** The entities whose column pid is the given id, by column sort ascending. */
    public List<T> executeOrderBySort(int pid) {
        where(eql("pid", pid));
        return run("\"sort\" ASC", null);
    }

    private String selection() {
        if (wheres.isEmpty()) {
            return null;
        }
        StringBuilder sql = new StringBuilder();
        for (Where where : wheres) {
            sql.append(sql.length() == 0 ? "" : " AND ").append(Entity.quote(where.column)).append(" = ?");
        }
        return sql.toString();
    }

    private String[] selectionArgs() {
        String[] args = new String[wheres.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = wheres.get(i).value;
        }
        return wheres.isEmpty() ? null : args;
    }

    private List<T> run(String orderBy, String limit) {
        SQLiteDatabase db = ORMDroidApplication.getDatabase(type);
        List<T> list = new ArrayList<>();
        Cursor cursor = db.query(Entity.table(type), null, selection(), selectionArgs(), null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                list.add(Entity.load(type, cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
