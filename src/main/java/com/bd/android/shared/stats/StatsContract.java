/*
 * Table names, column names and SQL column types for two tables, STATS and EVENTS, which share
 * their id, data and type columns and differ only in the time column.
 */
package com.bd.android.shared.stats;

public final class StatsContract {

	public static final class StatsTable {

		public static final String TABLE_NAME = "STATS";

		public static final String COLUMN_ID = "_id";
		/**
		 * Each *_TYPE string pairs with the column name above it, for example "_id" with "integer
		 * primary key autoincrement".
		 */
		public static final String ID_TYPE = "integer primary key autoincrement";

		public static final String COLUMN_DATA = "DATA";
		public static final String DATA_TYPE = "text";

		public static final String COLUMN_TYPE = "TYPE";
		public static final String TYPE_TYPE = "integer";

		public static final String COLUMN_TIME = "TIME";
		/**
		 * STATS keeps its time as an integer, while EVENTS keeps its TIMESTAMP as text.
		 */
		public static final String TIME_TYPE = "integer";
	}

	public static final class EventsTable {

		public static final String TABLE_NAME = "EVENTS";

		public static final String COLUMN_ID = "_id";
		public static final String ID_TYPE = "integer primary key autoincrement";

		public static final String COLUMN_DATA = "DATA";
		public static final String DATA_TYPE = "text";

		public static final String COLUMN_TYPE = "TYPE";
		public static final String TYPE_TYPE = "integer";

		public static final String COLUMN_TIMESTAMP = "TIMESTAMP";
		public static final String TIMESTAMP_TYPE = "text";
	}
}
