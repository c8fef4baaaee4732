/*
 * Base cell holder whose setIcon calls do nothing and whose height returns 0 unless a subclass
 * overrides them.
 */
package cn.gartania.www;

import android.graphics.drawable.Drawable;

public abstract class CellHolder {

	int cellType;
	public void setIcon(Drawable image){}
	public void setIcon(int id){}
	public int height() {return 0;};
}
