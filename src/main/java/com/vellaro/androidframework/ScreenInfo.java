/*
 * Carries the display size, depth and bitmap config from getScreenInfo to the native calls.
 */
package com.vellaro.androidframework;

import android.graphics.Bitmap;

class ScreenInfo
{
	public int screen_width;
	public int screen_height;
	public int bpp;
	public Bitmap.Config config;
}
