/*
 * Plain state of a transcode job: progress, completion or failure, and result URLs and sizes.
 */
package cn.gartania.www.dataStruct;

public class TranscodeItem extends BaseClientItem {
	public boolean complete;
	public int percent;
	public String downloadurl;
	public String highresurl;
	public String highressize;
	public String highresduration;
	public String error;
	public boolean failed;
	public String size;
	public String icon2;
}
