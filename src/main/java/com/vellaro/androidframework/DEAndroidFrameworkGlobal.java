/*
 * Names the native library that the activity loads in its static initializer.
 */
package com.vellaro.androidframework;

class DEAndroidFrameworkGlobal 
{
	public static String module_name = "diamondsparadise";
}
