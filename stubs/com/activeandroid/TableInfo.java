// Stand-in for ActiveAndroid's table mapping: how a Model class maps to its SQLite table.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Table name, columns, values and row loading of a Model class. Supported field types:
 * int/Integer, long/Long, float/double, boolean, String and Date (stored as epoch millis).
 */
public final class TableInfo {

    /** The quoted table name from @Table. */
    public static String table(Class<?> type) {
        return "\"" + type.getAnnotation(Table.class).name() + "\"";
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Fields of any other type are skipped here, so they get no column and are never
                // saved or loaded; ActiveAndroid itself also maps enums and Model references to
                // columns.
                if (field.isAnnotationPresent(Column.class) && sqlType(field.getType()) != null) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /** The quoted column name from @Column. */
    private static String column(Field field) {
        return "\"" + field.getAnnotation(Column.class).name() + "\"";
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == boolean.class || t == Boolean.class || t == Date.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        return t == String.class ? "TEXT" : null;
    }

    static String createTableSql(Class<?> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table(type)
                + " (\"Id\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(type)) {
            sql.append(", ").append(column(field)).append(' ').append(sqlType(field.getType()));
        }
        return sql.append(')').toString();
    }

    /** A value as SQL text: null stays null, dates become epoch millis, booleans 1 or 0. */
    public static String toSql(Object value) {
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value == null ? null : value.toString();
    }

    static ContentValues values(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(model.getClass())) {
                values.put(column(field), toSql(field.get(model)));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    /** Fills the row's one model object (made on first load) from the cursor's current row. */
    public static Model load(Class<? extends Model> type, Cursor cursor) {
        try {
            String key = type.getName() + "#" + cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            Model model = ActiveAndroid.models.get(key);
            if (model == null) {
                model = type.getDeclaredConstructor().newInstance();
                model.id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
                ActiveAndroid.models.put(key, model);
            }
            for (Field field : columns(type)) {
                int i = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
                if (i < 0) {
                    continue;
                }
                Object value = readValue(cursor, i, field.getType());
                if (value != null || !field.getType().isPrimitive()) {
                    field.set(model, value);
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object readValue(Cursor cursor, int i, Class<?> t) {
        if (cursor.isNull(i)) {
            return null;
        }
        if (t == int.class || t == Integer.class) {
            return cursor.getInt(i);
        }
        if (t == long.class || t == Long.class) {
            return cursor.getLong(i);
        }
        if (t == float.class || t == Float.class) {
            return cursor.getFloat(i);
        }
        if (t == double.class || t == Double.class) {
            return cursor.getDouble(i);
        }
        if (t == boolean.class || t == Boolean.class) {
            return cursor.getInt(i) != 0;
        }
        if (t == Date.class) {
            return new Date(cursor.getLong(i));
        }
        return cursor.getString(i);
    }
}
