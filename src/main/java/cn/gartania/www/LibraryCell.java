/*
 * Row holder for a library cell, adding a delete button to the cell views it inherits.
 */
package cn.gartania.www;

import android.widget.Button;

class LibraryCell extends VideoCell {
	Button deleteicon;
}
