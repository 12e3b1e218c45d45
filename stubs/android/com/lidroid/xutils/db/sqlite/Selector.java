/*
 * Part of the xUtils stand-in (see DbUtils): which rows of an entity's table to read, one
 * condition with its value as a parameter, and the column to order by.
 */
package com.lidroid.xutils.db.sqlite;

public class Selector {
	private final Class<?> mEntityType;
	private String mWhere;
	private String[] mWhereArgs;
	private String mOrderBy;

	private Selector(Class<?> entityType) {
		mEntityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String columnName, String op, Object value) {
		mWhere = columnName + " " + op + " ?";
		mWhereArgs = new String[] { String.valueOf(value) };
		return this;
	}

	public Selector orderBy(String columnName) {
		mOrderBy = columnName;
		return this;
	}

	public Selector orderBy(String columnName, boolean desc) {
		mOrderBy = columnName + (desc ? " DESC" : "");
		return this;
	}

	public Class<?> getEntityType() {
		return mEntityType;
	}

	public String getWhere() {
		return mWhere;
	}

	public String[] getWhereArgs() {
		return mWhereArgs;
	}

	public String getOrderBy() {
		return mOrderBy;
	}
}
