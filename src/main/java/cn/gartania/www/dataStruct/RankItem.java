/*
 * Ranked app entry whose image path is ParamSetting.getFileLastName applied to imgUrl.
 */
package cn.gartania.www.dataStruct;

import cn.gartania.www.service.ParamSetting;

public class RankItem extends BaseClientItem {
	public String caption;
	public String imgUrl;
	public String link;
	public String des;
	public String appName;
	@Override
	public String imgPath() {
		return ParamSetting.getFileLastName(imgUrl);
	}
}
