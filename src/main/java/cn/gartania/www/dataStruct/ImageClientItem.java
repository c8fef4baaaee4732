/*
 * Image list entry whose image path is ParamSetting.getFileLastName applied to imgUrl; its
 * insertSql returns null.
 */
package cn.gartania.www.dataStruct;

import cn.gartania.www.service.ParamSetting;

public class ImageClientItem extends BaseClientItem {
	public String imgUrl;
	@Override
	public String insertSql()
	{
		return null;
	}
	
	@Override
	public String imgPath()
	{
		return ParamSetting.getFileLastName(imgUrl);
	}

}
