/*
 * Video entry kept in the library table with download progress and status. The copying constructor
 * turns a listed video into a ready download. The SQL builders then insert, update or delete its
 * row by id, and imgPath and videoPath give its local file names.
 */
package cn.gartania.www.dataStruct;

public class LibraryClientItem extends VideoClientItem {
	public LibraryClientItem() {
		
	}

	/**
	 * Copies the video fields except link and parentId, starts with downloadFinish 0 and status
	 * READY, and retypes the item as ITEM_DOWNLOAD.
	 */
	public LibraryClientItem(VideoClientItem item) {

		downloadStatus = DOWNLOAD_STATUS_READY;
		id = item.id;
		downloadUrl = item.downloadUrl;
		imgUrl = item.imgUrl;
		videoType = item.videoType;
		duration = item.duration;
		streamUrl = item.streamUrl;
		caption = item.caption;
		size = item.size;
		desc = item.desc;
		downloadFinish = 0;
		
		type = BaseClientItem.ITEM_DOWNLOAD;
				
		
	}

	public int downloadFinish;
	public int downloadStatus;
	public static final int DOWNLOAD_STATUS_READY = 1;
	public static final int DOWNLOAD_STATUS_STOP = 0;

	@Override
	public String insertSql() {
		// Text values pass through sqlText and sit in quotes, while numbers do not; an id of a'b
		// is written as 'a''b'.
		String sql = String
				.format("insert into %s (%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s) values ('%s','%s','%s',%d,%d,'%s','%s',%d,%d,%d,'%s');",
						"library", "id", "imgUrl", "caption", "videoType",
						"duration", "downloadUrl", "streamUrl", "downloadFinish",
						"downloadStatus", "size", "desc", sqlText(id), sqlText(imgUrl), sqlText(caption),
						videoType, duration, sqlText(downloadUrl), sqlText(streamUrl),
						downloadFinish, downloadStatus, size, sqlText(desc));
		return sql;
	}
	
	/**
	 * Writes back only downloadFinish, matching the row by id.
	 */
	public String updateSql() {
		String sql = String
				.format("update %s set %s = %d where %s = '%s' ;",
						"library", "downloadFinish", downloadFinish, "id", sqlText(id));
		return sql;
	}
	/**
	 * Refreshes videoType, downloadUrl, streamUrl and imgUrl of the row with this id.
	 */
	public String updateSql2() {
		String sql = String
				.format("update %s set %s = %d , %s = '%s' , %s = '%s' ,%s = '%s' where %s = '%s' ;",
						"library", "videoType", videoType, "downloadUrl", sqlText(downloadUrl), "streamUrl", sqlText(streamUrl), "imgUrl", sqlText(imgUrl), 
						"id", sqlText(id));
		return sql;
	}

	public String deleteSql() {
		String sql = String.format(
				"delete from %s where %s = '%s' ;", "library", "id",
				sqlText(id));
		return sql;
	}

	@Override
	public String imgPath() {
		// video type 1000 keeps its final image name, others use a temporary one
		if (videoType == 1000) {
			return String.format("%s.jpg", id);
		} else {
			return String.format("%s_temp.jpg", id);
		}
	}

	public String videoPath() {
		return String.format("%s.mov", id);
	}
}
