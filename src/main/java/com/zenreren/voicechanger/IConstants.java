/*
 * App-wide settings read by the activities: store build flags, the recording sample rate, the
 * working WAV file names, share links and the two tag strings that mark recording state. Some
 * fields are not final, so any class can change them while the app runs.
 */
package com.zenreren.voicechanger;

/**
 * This class contains the constants.
 */
public class IConstants {

	public static final boolean FROM_GOOGLEPLAY = true;
	public static final boolean FROM_SAMSUNG = false;
	public static final boolean FROM_LG = false;
	public static final boolean FROM_AMAZON = false;
	public static final boolean FROM_OPERA = false;

	
	/**
	 * Used by MainActivity as the recorder's sample frequency, in samples per second.
	 */
	public static int RECORDING_SAMPLERATE =  16000;
	
	public static String INPUT_FILE_NAME = "current_in.wav";
	public static String OUTPUT_FILE_NAME = "current_out.wav";
	
	public static final String OPERA_URL = "http://www.handster.com/catalog.php?vendor_id=YOUR_VENDOR_ID";
	public static final String GOOGLE_SHAREURL = "https://play.google.com/store/apps/details?id=com.zenreren.voicechanger";
	public static final String SHAREURL = "http://www.apps-home.example";
	
	/**
	 * MainActivity stores these as the tag of its recording image: TAG_NO means idle and TAG_YES
	 * means recording.
	 */
	public static final String TAG_NO = "no";
	public static final String TAG_YES = "yes";
	
	public static int COUNTER = 0;


}
