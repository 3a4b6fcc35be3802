// Stand-in for the Ezviz camera SDK (com.videogo): a rectangle of the picture (whole or zoomed part).
package com.videogo.widget;

public class CustomRect {
	private final float left, top, right, bottom;

	public CustomRect(float left, float top, float right, float bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
