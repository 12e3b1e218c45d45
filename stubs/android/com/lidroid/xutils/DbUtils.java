/*
 * Stand-in for xUtils' DbUtils (com.lidroid.xutils), which no registry serves: only the members
 * this app calls, written from its callers, on Android's SQLite. An entity class is a table of the
 * same simple name whose columns are its instance fields (int, long or String); the field "id" is
 * the auto-increment key. Values always go to SQLite as parameters.
 */
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DbUtils {
	private static final String ID = "id";
	private final Context mContext;
	private final String mName;

	private DbUtils(Context context, String name) {
		mContext = context.getApplicationContext();
		mName = name;
	}

	public static DbUtils create(Context context, String dbName) {
		// Each call here makes a new instance, and every method opens and closes the database.
		// xUtils instead keeps one DbUtils per database name, with its database held open.
		return new DbUtils(context, dbName);
	}

	/**
	 * Each call here writes with a single statement, which SQLite already runs as a transaction.
	 */
	public DbUtils configAllowTransaction(boolean allowTransaction) {
		return this;
	}

	public <T> T findFirst(Selector selector) throws Exception {
		List<T> rows = query(selector, "1");
		return rows.isEmpty() ? null : rows.get(0);
	}

	public <T> List<T> findAll(Selector selector) throws Exception {
		return query(selector, null);
	}

	public void save(Object entity) throws Exception {
		SQLiteDatabase db = open(entity.getClass());
		try {
			// The new key is written back into the entity's id. xUtils' save does not do this;
			// there, saveBindingId does.
			long id = db.insert(name(entity.getClass()), null, values(entity));
			Field key = entity.getClass().getDeclaredField(ID);
			key.setAccessible(true);
			key.setInt(entity, (int) id);
		} finally {
			db.close();
		}
	}

	public void update(Object entity) throws Exception {
		Field key = entity.getClass().getDeclaredField(ID);
		key.setAccessible(true);
		SQLiteDatabase db = open(entity.getClass());
		try {
			db.update(name(entity.getClass()), values(entity), ID + " = ?", new String[] { String.valueOf(key.get(entity)) });
		} finally {
			db.close();
		}
	}

	public void dropTable(Class<?> type) throws Exception {
		SQLiteDatabase db = open(type);
		try {
			db.execSQL("DROP TABLE IF EXISTS " + name(type));
		} finally {
			db.close();
		}
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> query(Selector selector, String limit) throws Exception {
		Class<?> type = selector.getEntityType();
		List<T> rows = new ArrayList<T>();
		SQLiteDatabase db = open(type);
		Cursor cursor = db.query(name(type), null, selector.getWhere(), selector.getWhereArgs(), null, null,
				selector.getOrderBy(), limit);
		try {
			while (cursor.moveToNext()) {
				Object row = type.getDeclaredConstructor().newInstance();
				for (Field field : columns(type)) {
					int index = cursor.getColumnIndexOrThrow(field.getName());
					if (field.getType() == String.class) {
						field.set(row, cursor.getString(index));
					} else if (field.getType() == long.class) {
						field.setLong(row, cursor.getLong(index));
					} else {
						field.setInt(row, cursor.getInt(index));
					}
				}
				rows.add((T) row);
			}
		} finally {
			cursor.close();
			db.close();
		}
		return rows;
	}

	/**
	 * The database, opened for one call, with the entity's table created if it is missing.
	 */
	private SQLiteDatabase open(Class<?> type) {
		SQLiteDatabase db = mContext.openOrCreateDatabase(mName, Context.MODE_PRIVATE, null);
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name(type)).append(" (");
		for (Field field : columns(type)) {
			sql.append(field.getName()).append(ID.equals(field.getName()) ? " INTEGER PRIMARY KEY AUTOINCREMENT"
					: field.getType() == String.class ? " TEXT" : " INTEGER").append(',');
		}
		sql.setCharAt(sql.length() - 1, ')');
		db.execSQL(sql.toString());
		return db;
	}

	private static String name(Class<?> type) {
		// Here the table is named after the class's simple name. Without a Table annotation,
		// xUtils uses the full class name with dots turned into underscores.
		return type.getSimpleName();
	}

	private static List<Field> columns(Class<?> type) {
		List<Field> columns = new ArrayList<Field>();
		for (Field field : type.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				columns.add(field);
			}
		}
		return columns;
	}

	private static ContentValues values(Object entity) throws IllegalAccessException {
		ContentValues values = new ContentValues();
		for (Field field : columns(entity.getClass())) {
			Object value = field.get(entity);
			if (ID.equals(field.getName())) {
				continue;
			} else if (value instanceof Long) {
				values.put(field.getName(), (Long) value);
			} else if (value instanceof Integer) {
				values.put(field.getName(), (Integer) value);
			} else {
				values.put(field.getName(), (String) value);
			}
		}
		return values;
	}
}
