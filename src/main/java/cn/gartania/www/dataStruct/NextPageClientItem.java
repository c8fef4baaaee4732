/*
 * Paging entry stored as a video-table row whose imgUrl column holds the next page URL, beside its
 * itemType and parentID.
 */
package cn.gartania.www.dataStruct;

public class NextPageClientItem extends BaseClientItem {	
	public String nextPageUrl;
	
	@Override
	public String insertSql()
	{
		String sql = String
				.format("insert into %s (%s,%s,%s) values (%d,%d,'%s');",
						"video", "itemType","parentID",
						"imgUrl", type, parentId, sqlText(nextPageUrl));
		return sql;
	}
}
