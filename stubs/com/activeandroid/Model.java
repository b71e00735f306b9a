// Stand-in for ActiveAndroid's Model: a row of the @Table, one column per @Column field, key "Id".
package com.activeandroid;

/**
 * Base class of the ActiveAndroid models; getId() is null until the model is saved.
 */
public abstract class Model {

    Long id;

    public final Long getId() {
        return id;
    }

    /** Inserts a new model or updates the stored one; returns the id. */
    public final Long save() {
        Class<? extends Model> type = getClass();
        if (id == null) {
            id = ActiveAndroid.getDatabase(type).insertOrThrow(TableInfo.table(type), null, TableInfo.values(this));
            ActiveAndroid.models.put(type.getName() + "#" + id, this);
        } else {
            ActiveAndroid.getDatabase(type).update(TableInfo.table(type), TableInfo.values(this),
                    "\"Id\" = ?", new String[]{id.toString()});
        }
        return id;
    }

    public final void delete() {
        Class<? extends Model> type = getClass();
        ActiveAndroid.getDatabase(type).delete(TableInfo.table(type), "\"Id\" = ?", new String[]{String.valueOf(id)});
    }
}
