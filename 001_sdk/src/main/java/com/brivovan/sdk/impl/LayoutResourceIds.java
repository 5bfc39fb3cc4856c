/*
 * Republishes generated Android resource ids as public static int fields, mostly layouts followed
 * by a few string ids. Code can read them through this class instead of through R. Each field is
 * copied from its R constant when the class is initialized.
 */
package com.brivovan.sdk.impl;

/**
 * None of the fields is final, so an assignment anywhere changes the id that every later reader
 * gets. Because they are not compile-time constants, they also cannot be used as switch case
 * labels.
 */
public final class LayoutResourceIds {
	public static int layoutId01 = R.layout.screen_layoutview_main;
	public static int layoutId02 = R.layout.tile_widget_8x8;
	public static int layoutId03 = R.layout.notification_large;
	public static int layoutId04 = R.layout.tile_widget_1x4;
	public static int layoutId05 = R.layout.tile_widget_2x4;
	public static int layoutId06 = R.layout.screen_listview_single_line;
	public static int layoutId07 = R.layout.list_action;
	public static int layoutId08 = R.layout.layout_splash;
	public static int layoutId09 = R.layout.layout_spinner_row;
	public static int layoutId10 = R.layout.list_rule;
	public static int layoutId11 = R.layout.layout_devicetypebutton;
	public static int layoutId12 = R.layout.tileui_8x8;
	public static int layoutId13 = R.layout.tile_widget_8x8_1x3_1x3_block;
	public static int layoutId14 = R.layout.list_device;
	public static int layoutId15 = R.layout.tile_widget_8x4;
	public static int layoutId16 = R.layout.layoutview_debug;
	public static int layoutId17 = R.layout.layoutview_launch;
	public static int layoutId18 = R.layout.layoutview_settings;
	public static int layoutId19 = R.layout.layoutview_settings_addnew;
	public static int layoutId20 = R.layout.layoutview_settings_filters;
	public static int layoutId21 = R.layout.layoutview_settings_layout;
	public static int layoutId22 = R.layout.layoutview_settings_tabcontent;
	public static int layoutId23 = R.layout.layoutview_settings_tabs;
	public static int layoutId24 = R.layout.layoutview_settings_tabwidget;
	public static int layoutId25 = R.layout.layoutview_settings_tabwidget_item;
	public static int layoutId26 = R.layout.layoutview_view_main;
	public static int layoutId27 = R.layout.screen_layoutview_wizardstart;
	public static int layoutId28 = R.layout.list_runningapp;
	public static int layoutId29 = R.layout.screen_listview_toblocks;
	public static int layoutId30 = R.layout.screen_listview_toblocks_landing;
	public static int layoutId31 = R.layout.layout_hidebutton;
	public static int layoutId32=R.layout.layout_spinner_dropdown_row;
	public static int layoutId33=R.layout.framelayout_blocks_applayer;
	/**
	 * From here on the fields hold string resource ids rather than layout ids.
	 */
	public static int pluginConfigError = R.string.pluginConfigError;
	public static int default_app_name = R.string.default_app_name;
	/**
	 * defaultSubCode holds the id of the httpError string resource.
	 */
	public static int defaultSubCode = R.string.httpError;
}
