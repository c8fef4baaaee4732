/*
 * Base record for client list entries, each tagged by one of the ITEM_ codes held in type;
 * subclasses override insertSql and imgPath to give the SQL that stores the entry and the name of
 * its local image file.
 */
package cn.gartania.www.dataStruct;

public class BaseClientItem {
	/**
	 * Holds one of the ITEM_ codes below; subclass constructors set it, as ads use ITEM_AD and
	 * library copies use ITEM_DOWNLOAD.
	 */
	public int type;
	public int parentId;
	public static final int ITEM_IMAGE = 0;
	public static final int ITEM_VIDEO = 1;
	public static final int ITEM_LIST = 2;
	public static final int ITEM_NEXTPAGE = 3;
	public static final int ITEM_DOWNLOAD = 4;
	public static final int ITEM_LIBRARY = 5;
	public static final int ITEM_RANK = 6;
	public static final int ITEM_TRANSCODE = 7;
	public static final int ITEM_AD = 8;

	/**
	 * Returns an empty string unless a subclass overrides it, as imgPath below does too.
	 */
	public String insertSql() {
		return "";
	}

	public String imgPath() {
		return "";
	}

	/** Escapes single quotes so the value can sit inside a quoted SQL literal. */
	protected static String sqlText(String text) {
		return text == null ? null : text.replace("'", "''");
	}
}
