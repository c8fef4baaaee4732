/*
 * Holds a row's icon, title and description views. `setIcon` takes a drawable or a resource id,
 * and each row reports a height of 90.
 */
package cn.gartania.www;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

class ListCell extends CellHolder {
	ImageView icon;
	TextView text;
	TextView des;
	@Override
	public void setIcon(Drawable image) {
		icon.setImageDrawable(image);
	}
	@Override
	public void setIcon(int id) {
		icon.setImageResource(id);
	}
	@Override
	public int height() {
		return 90;
	}
}
