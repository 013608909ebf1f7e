/*
 * Plain data holder for a menu entry; strings default to empty and color to a framework colour
 * resource id.
 */
package com.evrelio.dissuehubhubs.helper;

public class MenuItem {
	public String id = "";
	public String name = "";
	public String url = "";
	public String background = "";
	public int color = android.R.color.background_light;
	public String imagename = "";
	
}
