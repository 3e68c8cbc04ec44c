/*
 * Mutable shape: target width and height, corner radii rx and ry, and a border of strokeWidth in
 * strokeColor, white by default.
 */
package com.briveno.framework.memorycache.bitmap;

import android.graphics.Color;

public class StrokeRound {

	public int width;
	public int height;
	public int rx;
	public int ry;
	public int strokeWidth;
	public int strokeColor = Color.WHITE;

	public StrokeRound(int width, int height, int rx, int ry, int strokeWidth) {
		this.width = width;
		this.height = height;
		this.rx = rx;
		this.ry = ry;
		this.strokeWidth = strokeWidth;
	}

	/**
	 * Radii of half the side give a circle, e.g. r 40 yields 80x80 with radii 40.
	 */
	public static StrokeRound circleStrokeRound(int r, int strokeWidth) {
		return new StrokeRound(r * 2, r * 2, r, r, strokeWidth);
	}

	public static StrokeRound circleStrokeRound(int r) {
		return circleStrokeRound(r, 5);
	}

	public static StrokeRound circleRound(int r) {
		return circleStrokeRound(r, 0);
	}

	/**
	 * This text is part of BitmapCacheId's key, so changing a field later does not alter keys
	 * already built.
	 */
	@Override
	public String toString() {
		return "StrokeRound [width=" + width + ", height=" + height + ", rx="
				+ rx + ", ry=" + ry + ", strokeWidth=" + strokeWidth
				+ ", strokeColor=" + strokeColor + "]";
	}

}
