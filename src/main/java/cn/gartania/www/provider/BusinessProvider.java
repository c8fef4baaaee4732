/*
 * Keeps the download library in one SQLite table and serves it through the ContentProvider calls.
 * Queries read the table directly. Insert and update compile and run the SQL text in the
 * "insert_sql" value. Delete runs the selection string as a statement, unless the URI is the bare
 * library address, in which case it clears every row. The helper is made in onCreate, and each
 * call opens the database through it.
 */
package cn.gartania.www.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The download library over SQLite. Inserts and updates run the statement the caller built (the
 * "insert_sql" value); see BisinessColumns for the addresses.
 */
public class BusinessProvider extends ContentProvider {
	/**
	 * Used by query and by the clear-all delete; the create statement spells the name out again,
	 * so the two must stay equal.
	 */
	static final String TABLE = "library";
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// executeInsert gives the new rowid, which is _id for this table, or -1 when no row went
		// in; appended to the base URI, an id of 5 gives .../library/5.
		long id = helper.getWritableDatabase().compileStatement(values.getAsString("insert_sql"))
				.executeInsert();
		return ContentUris.withAppendedId(BisinessColumns.URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The uri, selection and arguments are not used; the count is whatever executeUpdateDelete
		// reports for the given statement.
		return helper.getWritableDatabase().compileStatement(values.getAsString("insert_sql"))
				.executeUpdateDelete();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Only an exact match of the bare URI empties the table; any other URI, with or without an
		// id, runs selection as a whole SQL statement.
		if (BisinessColumns.URI.equals(uri)) {
			return db.delete(TABLE, null, null);
		}
		return db.compileStatement(selection).executeUpdateDelete();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Version 1 of business.db; onCreate makes the table the first time the file is
			// opened.
			super(context, "business.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Column order is the one BusinessService.mappingToLibrary reads.
			db.execSQL("create table library (_id integer primary key autoincrement, id text,"
					+ " imgUrl text, caption text, videoType integer, duration integer,"
					+ " downloadUrl text, streamUrl text, downloadFinish integer,"
					+ " downloadStatus integer, size integer, desc text);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
