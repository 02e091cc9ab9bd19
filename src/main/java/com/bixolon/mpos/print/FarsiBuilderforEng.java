package com.bixolon.mpos.print;

import android.util.Log;

/**
 * FarsiBuilder's conversion for Farsi text with English in it: runs of Latin letters and digits
 * keep their reading order inside the right-to-left line.
 */
public class FarsiBuilderforEng {

	private static final String TAG = FarsiBuilderforEng.class.getSimpleName();

	public static byte[] UnicodeToIranforEng(String text) {
		Log.i(TAG, "++ UnicodeToIranforEng(" + text + ") ++");
		return FarsiBuilder.build(text, true);
	}
}
