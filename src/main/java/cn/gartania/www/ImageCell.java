/*
 * Holder for a single-icon cell: setIcon sends drawables or resource ids to icon, and height
 * reports a fixed 86.
 */
package cn.gartania.www;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

class ImageCell extends CellHolder {

	ImageView icon;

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
		return 86;
	}
	
}
