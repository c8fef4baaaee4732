/*
 * Holds one row's icon and two text views, sets the icon by drawable or resource id, and reports
 * height 90.
 */
package cn.gartania.www;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

class VideoCell extends CellHolder {
	ImageView icon;
	TextView text;
	TextView des;

	public void setIcon(Drawable image) {
		this.icon.setImageDrawable(image);
	}

	public void setIcon(int id) {
		this.icon.setImageResource(id);
	};

	public int height() {
		return 90;
	};

}
