/*
 * Shared constant keys and codes: a plain-text MIME type, a voice-search request code, and string
 * keys for intent extras, preferences and spinners.
 */
package com.telrilio.fastsearchtext.model;

@SuppressWarnings("unused")
public class Constant {
	/**text*/
	public static final String MIME_TYPE_TEXT = "text/plain";
	/**default request voice search*/
	public final static int REQUEST_VOICE_SEARCH = 10;
	/**
	 * The EXTRA_ keys only work if sender and receiver use the same string; MyService reads
	 * EXTRA_PARAM and fills EXTRA_ACTION, EXTRA_NAME, EXTRA_SIZE and EXTRA_PERCENT in its
	 * broadcasts.
	 */
	public static final String EXTRA_BOOKS_LIST = "EXTRA_BOOKS_LIST";
	public static final String EXTRA_PARAM = "EXTRA_PARAM";
	public static final String EXTRA_ACTION = "EXTRA_ACTION";
	public static final String EXTRA_NAME = "EXTRA_NAME";
	public static final String EXTRA_SIZE = "EXTRA_SIZE";
	public static final String EXTRA_PERCENT = "EXTRA_PERCENT";
	public static final String CHECKBOX_FILENAME = "CHECKBOX_FILENAME";
	public static final String PREF_IS_FIRST_START_APP = "PREF_IS_FIRST_START_APP";
	public static final String SPINNER_MAX_RESULT = "SPINNER_MAX_RESULT";
	public static final String SPINNER_POSITION_TYPE = "SPINNER_POSITION_TYPE";
	public static final String EXTRA_ID = "EXTRA_ID";

}
