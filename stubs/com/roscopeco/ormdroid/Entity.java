// Stand-in for ORMDroid's Entity: a row of an SQLite table on Android, one column per public field.
package com.roscopeco.ormdroid;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base class of the stored models. Each public, non-static, non-transient field of a supported
 * type (int/Integer/long/Long/float/double/boolean/String/Date) is a column of the table named
 * after the simple class name in lower case; the int field marked {@code @Column(primaryKey = true)}
 * is the autoincrement key. Dates are stored as epoch millis.
 */
public class Entity {

    /** True until the entity is stored; save() then updates instead of inserting. */
    private boolean isTransient = true;

    public static <T extends Entity> Query<T> query(Class<T> type) {
        return new Query<T>(type);
    }

    /** false marks the entity as already stored (for example after it came through an Intent). */
    public void setTransient(boolean isTransient) {
        this.isTransient = isTransient;
    }

    /** Inserts a new entity or updates the stored one; returns the id and sets the key field. */
    public int save() {
        Class<? extends Entity> type = getClass();
        Field key = primaryKey(type);
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(type)) {
                if (!field.equals(key)) {
                    values.put(quote(field.getName()), toSql(field.get(this)));
                }
            }
            if (isTransient) {
                long id = ORMDroidApplication.getDatabase(type).insertOrThrow(table(type), null, values);
                key.setInt(this, (int) id);
                isTransient = false;
            } else {
                ORMDroidApplication.getDatabase(type).update(table(type), values,
                        quote(key.getName()) + " = ?", new String[]{String.valueOf(key.getInt(this))});
            }
            return key.getInt(this);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Deletes the stored row of this entity. */
    public void delete() {
        Class<? extends Entity> type = getClass();
        Field key = primaryKey(type);
        try {
            ORMDroidApplication.getDatabase(type).delete(table(type),
                    quote(key.getName()) + " = ?", new String[]{String.valueOf(key.getInt(this))});
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        isTransient = true;
    }

    /** The quoted table name: the simple class name in lower case. */
    static String table(Class<?> type) {
        return quote(type.getSimpleName().toLowerCase());
    }

    static String quote(String name) {
        return "\"" + name + "\"";
    }

    /** The field marked as primary key, else the field named id. */
    static Field primaryKey(Class<?> type) {
        for (Field field : columns(type)) {
            Column column = field.getAnnotation(Column.class);
            if (column != null && column.primaryKey()) {
                return field;
            }
        }
        try {
            return type.getField("id");
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(type.getName() + " has no primary key", e);
        }
    }

    static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && sqlType(field.getType()) != null) {
                fields.add(field);
            }
        }
        return fields;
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
        Field key = primaryKey(type);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table(type)
                + " (" + quote(key.getName()) + " INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(type)) {
            if (!field.equals(key)) {
                sql.append(", ").append(quote(field.getName())).append(' ').append(sqlType(field.getType()));
            }
        }
        return sql.append(')').toString();
    }

    /** A value as SQL text: null stays null, dates become epoch millis, booleans 1 or 0. */
    static String toSql(Object value) {
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value == null ? null : value.toString();
    }

    /** Builds a stored (not transient) entity from the cursor's current row. */
    static <T extends Entity> T load(Class<T> type, Cursor cursor) {
        try {
            T entity = type.getDeclaredConstructor().newInstance();
            for (Field field : columns(type)) {
                int i = cursor.getColumnIndex(field.getName());
                if (i < 0) {
                    continue;
                }
                Object value = readValue(cursor, i, field.getType());
                if (value != null || !field.getType().isPrimitive()) {
                    field.set(entity, value);
                }
            }
            entity.setTransient(false);
            return entity;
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
