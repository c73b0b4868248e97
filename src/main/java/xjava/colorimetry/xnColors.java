/*
 * Fixed java.awt.Color constants, each built from red, green and blue components in 0..255.
 */
package xjava.colorimetry;

import java.awt.Color;

/**
 * Named colours (X11 colour names and values).
 */
public class xnColors {
	public static final Color black = new Color(0, 0, 0);
	public static final Color blue = new Color(0, 0, 255);
	public static final Color red = new Color(255, 0, 0);
	public static final Color green = new Color(0, 255, 0);
	/**
	 * Full red plus full green with no blue gives this yellow.
	 */
	public static final Color yellow1 = new Color(255, 255, 0);
	public static final Color pink = new Color(255, 192, 203);
}
