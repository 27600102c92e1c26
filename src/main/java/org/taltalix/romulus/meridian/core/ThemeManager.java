/*
 * Maps a button index to a drawable resource for the button style chosen in preferences. The
 * constructor reads pref_button_style_key once and clamps it. getButtonResId looks up row
 * buttonIndex, column style, in a fixed table. The INDEX_ constants are the row numbers of that
 * table, so the constants and rows must stay in the same order.
 */
package org.taltalix.romulus.meridian.core;

import android.content.Context;
import android.preference.PreferenceManager;

import org.taltalix.romulus.meridian.R;

public class ThemeManager {
	/**
	 * This is the number of style columns in each filled row of mResources, so the accepted styles
	 * are 0 and 1.
	 */
	private static final int THEME_AMOUNT = 2;
	
	public static int INDEX_PLAY = 0;
	public static int INDEX_PLAY_FOCUSED = 1;
	public static int INDEX_PLAY_PRESSED = 2;
	public static int INDEX_PAUSE = 3;
	public static int INDEX_PAUSE_FOCUSED = 4;
	public static int INDEX_PAUSE_PRESSED = 5;
	public static int INDEX_PREV = 6;
	public static int INDEX_PREV_FOCUSED = 7;
	public static int INDEX_PREV_PRESSED = 8;
	public static int INDEX_NEXT = 9;
	public static int INDEX_NEXT_FOCUSED = 10;
	public static int INDEX_NEXT_PRESSED = 11;
	public static int INDEX_REPEAT_OFF = 12;
	public static int INDEX_REPEAT_ALL = 13;
	public static int INDEX_REPEAT_SINGLE = 14;
	public static int INDEX_SHUFFLE_ON = 15;
	public static int INDEX_SHUFFLE_OFF = 16;
	public static int INDEX_WIDGET_PLAY = 17;
	public static int INDEX_WIDGET_PAUSE = 18;
	public static int INDEX_WIDGET_PREV = 19;
	public static int INDEX_WIDGET_NEXT = 20;
	public static int INDEX_WIDGET_STOP = 21;
	
	/**
	 * Rows follow INDEX_ order. Column 0 holds the ic_mp and musicwidget drawables, and column 1
	 * holds the meridian9 set.
	 */
	private int[][] mResources = { 
			{R.drawable.ic_mp_play_btn,				R.drawable.meridian9_play_blk},
			{},
			{R.drawable.ic_mp_play_pressed_btn,		R.drawable.meridian9_play_pr},
			{R.drawable.ic_mp_pause_btn,			R.drawable.meridian9_pause_blk},
			{},
			{R.drawable.ic_mp_pause_pressed_btn,	R.drawable.meridian9_pause_pr},
			{R.drawable.ic_mp_prev_btn,				R.drawable.meridian9_prev_blk},
			{},
			{R.drawable.ic_mp_prev_pressed_btn,		R.drawable.meridian9_prev_pr},
			{R.drawable.ic_mp_next_btn,				R.drawable.meridian9_next_blk},
			{},
			{R.drawable.ic_mp_next_pressed_btn,		R.drawable.meridian9_next_pr},
			{R.drawable.ic_mp_repeat_off_btn,		R.drawable.meridian9_repeat_off},
			{R.drawable.ic_mp_repeat_all_btn,		R.drawable.meridian9_repeat_on},
			{R.drawable.ic_mp_repeat_single_btn,	R.drawable.meridian9_repeat_on_one},
			{R.drawable.ic_mp_shuffle_on_btn,		R.drawable.meridian9_shuffle_on},
			{R.drawable.ic_mp_shuffle_off_btn,		R.drawable.meridian9_shuffle_off},
			{R.drawable.musicwidget_play,			R.drawable.musicwidget_meridian9_play},
			{R.drawable.musicwidget_pause,			R.drawable.musicwidget_meridian9_pause},
			{R.drawable.musicwidget_prev,			R.drawable.musicwidget_meridian9_prev},
			{R.drawable.musicwidget_next,			R.drawable.musicwidget_meridian9_next},
			{R.drawable.musicwidget_stop,			R.drawable.musicwidget_meridian9_stop}
	};
	private int mButtonStyle;

	public ThemeManager(Context context) {
		// The style is stored as a string. The default "1" selects the meridian9 column when no
		// preference exists yet.
		mButtonStyle= Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("pref_button_style_key", "1"));
		// Reset to default when the stored style is out of range.
		if (mButtonStyle >= THEME_AMOUNT) {
			PreferenceManager.getDefaultSharedPreferences(context)
			.edit()
			.putString("pref_button_style_key", "1")
			.commit();
			mButtonStyle = 1;
		}
	}

	public int getButtonResId(int buttonIndex) {
		// Example: getButtonResId(INDEX_PAUSE) with style 1 reads row 3, column 1, which gives
		// meridian9_pause_blk.
		return mResources[buttonIndex][mButtonStyle];
	}
}
