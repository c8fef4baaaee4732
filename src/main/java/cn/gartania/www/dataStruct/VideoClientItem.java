/*
 * Video list entry with stream and download URLs, stored as a row of the video table together with
 * its item type and parent.
 */
package cn.gartania.www.dataStruct;

public class VideoClientItem extends BaseClientItem {
	public VideoClientItem() {
	}

	/**
	 * Copies every field, parentId and type included, so the copy keeps the same item type and
	 * parent as the source.
	 */
	public VideoClientItem(VideoClientItem item) {
		videoType = item.videoType;
		caption = item.caption;
		duration = item.duration;
		downloadUrl = item.downloadUrl;
		streamUrl = item.streamUrl;
		imgUrl = item.imgUrl;
		id = item.id;
		desc = item.desc;
		size = item.size;
		link = item.link;
		parentId = item.parentId;
		type = item.type;
	}

	public int videoType;
	public String caption;
	public int duration;
	public String downloadUrl;
	public String streamUrl;
	public String imgUrl;
	public String id;
	public String desc;
	public int size;
	public String link;

	@Override
	public String insertSql() {
		// Writes nine columns; desc, size and link are not stored, and type goes into the itemType
		// column.
		String sql = String
				.format("insert into %s (%s,%s,%s,%s,%s,%s,%s,%s,%s) values (%d,%d,'%s','%s','%s',%d,%d,'%s','%s');",
						"video", "itemType","parentID",
						"imgUrl","id", "caption",
						"videoType", "duration", "downloadUrl", "streamUrl", type, parentId, sqlText(imgUrl), sqlText(id), sqlText(caption),
						videoType, duration, sqlText(downloadUrl), sqlText(streamUrl));
		return sql;
	}
	
	@Override
	public String imgPath() {
			// The image name is the id plus .jpg, e.g. v7.jpg, with no temporary variant.
			return String.format("%s.jpg", id);
	}
}
