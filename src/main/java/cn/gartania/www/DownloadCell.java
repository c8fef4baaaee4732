/*
 * Holder for a download-list row: DownloadActivity fills these buttons, icon, progress bar and
 * text, and both setIcon forms write to icon.
 */
package cn.gartania.www;

import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

class DownloadCell extends VideoCell {

	/**
	 * Their tags hold the row position, which the click handlers read.
	 */
	Button deleteicon,statusicon;
	ImageView icon;
	ProgressBar progress;
	TextView text;
	
	@Override
	public void setIcon(Drawable image) {
		icon.setImageDrawable(image);
		
	}

	@Override
	public void setIcon(int id) {
		icon.setImageResource(id);
	}

}
