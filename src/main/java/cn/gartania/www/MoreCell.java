/*
 * Row holder with a single text view and a fixed height() of 50.
 */
package cn.gartania.www;

import android.widget.TextView;

class MoreCell extends CellHolder {
	TextView text;
	
	public int height() {
		return 50;
	}
}
