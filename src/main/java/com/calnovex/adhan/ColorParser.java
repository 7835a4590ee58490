package com.calnovex.adhan;

import android.graphics.Color;

/**
 * Parses a colour such as "#bebebe". Holds static helpers only.
 */
final class ColorParser {

	/**
	 * Throws IllegalArgumentException for text that is no colour.
	 */
	static int parse(String color) {
		return Color.parseColor(color);
	}
}
