package cn.gartania.www.provider;

import android.net.Uri;

/**
 * Address of BusinessProvider. The id appended to it picks the operation: 0 inserts or updates
 * through the "insert_sql" value, 1 deletes through the statement given as selection, 2 queries
 * the library table; the bare URI empties the library.
 */
public class BisinessColumns {
	public static final String AUTHORITY = "cn.garvaBex.www.provider";
	/**
	 * Operation ids are appended to this base, and delete compares the URI against it to empty the
	 * table.
	 */
	public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/library");
}
