/*
 * Ad list entry: an item typed ITEM_AD that carries an image URL.
 */
package cn.gartania.www.dataStruct;

public class ADClientItem extends BaseClientItem {
	public String imgUrl;

	public ADClientItem() {
		type = BaseClientItem.ITEM_AD;
	}

}
