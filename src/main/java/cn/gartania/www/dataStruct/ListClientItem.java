package cn.gartania.www.dataStruct;

import cn.gartania.www.service.ParamSetting;

/**
 * Channel entry; a tap opens the list at linkUrl, and its image path comes from the URL's last
 * name.
 */
public class ListClientItem extends BaseClientItem {
	public String imgUrl;
	public int id;
	public String caption;
	public String desc;
	public String linkUrl;

	@Override
	public String imgPath() {
		// Null when imgUrl is null; a URL without a slash comes back whole.
		return ParamSetting.getFileLastName(imgUrl);
	}
}
