package xjava.ij.text;

import ij.text.TextWindow;

/**
 * A text window of ImageJ (text shown in a TextPanel, with "Save As" in its menu).
 */
public class xTextWindow extends TextWindow {

	public xTextWindow(String title, String text, int width, int height) {
		// All the work is done by ImageJ's TextWindow constructor.
		super(title, text, width, height);
	}
}
