/*
 * Records the user's voice into a WAV file in an app folder on external storage, then opens
 * SelectActivity. A tap on the mic image or the recording image toggles a state kept in the
 * recording image's tag. The first tap sets the volatile recording flag and starts RecordTask,
 * whose background loop is stopped through that flag. The second tap clears the flag and moves on.
 * Recording works only after both the audio and storage permissions are granted, and that grant
 * also creates the data folder startRecord writes into. A banner ad is placed in the layout at
 * startup.
 */
package com.zenreren.voicechanger;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.applovin.sdk.AppLovinSdk;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.zenrofen.jl.AudioRecorder;

import java.io.File;

/**
 * This is the main activity screen. It performs the recording of user's voice.
 */
public class MainActivity extends Activity implements OnClickListener {

	/**
	 * Built anew by each startRecord call, on the background thread.
	 */
	private RecorderParams r_Params;
	private AudioRecorder m_Recorder;
	/**
	 * Volatile because it is written on the UI thread and read by the recording loop on a
	 * background thread.
	 */
	private volatile boolean recording;
	private ImageView mic_img;
	private TextView msg_text;
	private ImageView recording_img;
	private AppLovinSdk sdk;
	private RelativeLayout adBannerRelative;
	/**
	 * Set by makeDir, which runs whenever permission is confirmed, so it is set before onClick can
	 * start a recording.
	 */
	private String dataPath;
	private ImageView privacy_policy;
	/**
	 * Gates onClick. It becomes true only once both RECORD_AUDIO and WRITE_EXTERNAL_STORAGE are
	 * found to be held or are granted.
	 */
	private boolean isPermissionAllowed = false;

	private AdView FBAdView;

	/**
	 * Called once from onCreate after setContentView, because it looks up views by id.
	 */
	private void initialize() {
		sdk = AppLovinSdk.getInstance(MainActivity.this);

		AppLovinSdk.initializeSdk(this);
		adBannerRelative = (RelativeLayout) findViewById(R.id.ad_banner_relative);
		
		showAdmobAdvertisement();
		
		recording_img = (ImageView) findViewById(R.id.recording_img);
		mic_img = (ImageView) findViewById(R.id.mic_img);
		msg_text = (TextView) findViewById(R.id.msg_text);
		mic_img.setOnClickListener(this);
		recording_img.setOnClickListener(this);
		
		//checks if we have permissions
		checkForPermission();
		privacy_policy = (ImageView) findViewById(R.id.privacy_policy);
		privacy_policy.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps-privacy.example/privacy-policy.html")));
				
			}
		});
		
		// The tag starts as TAG_NO, so the first tap in onClick starts recording. onClick reads
		// the tag with equals, so it must be set before any tap.
		recording_img.setTag(IConstants.TAG_NO);
	}
	
	   
    /**
     * dataPath becomes the external storage root plus this class's package name, such as
     * /storage/emulated/0/com.zenreren.voicechanger. An existing path is deleted and made again.
     * File.delete removes only a plain file or an empty directory, so a folder that still holds
     * files is left as it is, and mkdir then returns false.
     */
    public void makeDir(){
        dataPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/";

        dataPath = dataPath + getClass().getPackage().getName();
        File f = new File(dataPath);
        if(f.exists()){
             f.delete();
             f.mkdir();
        }
        else{
             f.mkdir();
        }
    }

    

	/**
	 * Runs startRecord on an AsyncTask background thread, because its read loop would otherwise
	 * block the UI thread.
	 */
	private class RecordTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			startRecord(); // Method in the same activity class

			return null;
		}
	}

	/**
	 * The loop ends only through an exception. The stop request arrives through the recording
	 * field, which onClick sets before the task starts and clears on the UI thread.
	 */
	private void startRecord() {
		try {
			r_Params = new RecorderParams();
			// The recorder writes current_in.wav inside dataPath.
			r_Params.m_Path = new File(dataPath,IConstants.INPUT_FILE_NAME)
					.getAbsolutePath();
			// 16-bit mono at the default 16000 samples per second comes to 16000 × 2 = 32000 bytes
			// of samples per second.
			r_Params.m_BitsPerSample = 16;
			r_Params.m_ChannelCount = 1;
			r_Params.m_SampleFreq = IConstants.RECORDING_SAMPLERATE;
			m_Recorder = new AudioRecorder(r_Params.m_SampleFreq,
					r_Params.m_ChannelCount, r_Params.m_BitsPerSample);
			m_Recorder.startRecording(r_Params.m_Path);
			// Once the flag is false, stopRecording runs on that pass and on every pass after it,
			// and readSamples is still called; the catch block below is the only way out.
			while (true) {
				if (!recording) {
					m_Recorder.stopRecording();
				}
				m_Recorder.readSamples();
			}
		} catch (final Exception e) {
			Log.e("ERROR", e.getMessage(), e);
			try {
				// After a failure the recorder still runs and its file is open.
				if (m_Recorder != null) {
					m_Recorder.stopRecording();
				}
			} catch (Exception stopError) {
				// The first error is the one reported.
			}
			// Still set, no tap stopped the recording: it failed, so the screen goes back to idle.
			if (recording) {
				recording = false;
				// The views must be changed on the UI thread, and this code runs on the AsyncTask
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						recording_img.setTag(IConstants.TAG_NO);
						recording_img.setImageResource(R.drawable.recording_off);
						msg_text.setText(getString(R.string.recording_off));
						Toast.makeText(MainActivity.this, "Recording failed: " + e.getMessage(),
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Holds the settings handed to AudioRecorder. It is an inner, non-static class, so only an
	 * activity instance can create it.
	 */
	public class RecorderParams {
		public String m_Path;
		public int m_SampleFreq;
		public int m_ChannelCount;
		public int m_BitsPerSample;
	}

	

	/**
	 * Each call builds a new AdMob banner and replaces whatever the container held, so repeated
	 * calls still leave one banner.
	 */
	private void showAdmobBanner() {
		com.google.android.gms.ads.AdView adView = new com.google.android.gms.ads.AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getString(R.string.admobpublisherID));
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// The listener only logs; i is the load error code.
		adView.setAdListener(new AdListener() {
			public void onAdFailedToLoad(int i) {
				Log.e("VOICE::", "FAILED TO LOAD:" + i);
			}

			public void onAdLoaded() {
				Log.e("VOICE::", "AD LOADED:");
			}
		});

		adBannerRelative.removeAllViews();
		adBannerRelative.addView(adView);
	}

	
	
	private void showAdmobAdvertisement() {
		showAdmobBanner();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Initialize MobileAds SDK.
		MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");


		// Must follow setContentView, since initialize finds views by id.
		initialize();

	}

	/**
	 * Until permission is granted, every tap just asks for it again. After that, both images act
	 * as one toggle keyed on the recording image's tag.
	 */
	@Override
	public void onClick(View v) {
		if (!isPermissionAllowed) {
			checkForPermission();
		}
		else {
			if (v == mic_img || v == recording_img) {

				// TAG_NO means idle, so this tap starts a recording.
				if (recording_img.getTag().equals(IConstants.TAG_NO)) {
					recording_img.setTag(IConstants.TAG_YES);
					recording_img.setImageResource(R.drawable.recording_on);
					msg_text.setText(getString(R.string.recording_on));

					// Set here, so a stop tapped before the task starts is not overwritten.
					recording = true;
					// A new task is made on each start, because an AsyncTask instance can execute
					// only once.
					new RecordTask().execute();
				} else {

					// Clearing the flag is the stop signal. The recorder is stopped on the loop's
					// next pass on the background thread, not here.
					recording = false;
					recording_img.setTag(IConstants.TAG_NO);
					recording_img.setImageResource(R.drawable.recording_off);
					msg_text.setText(getString(R.string.recording_off));

					startActivity(new Intent(MainActivity.this,
							SelectActivity.class));

				}

			}

		}
	}


	
	/**
	 * Both permissions must be held. If they are, the flag is set and the data folder is made at
	 * once. If not, the user is told and the system dialog is requested with code 1, whose answer
	 * arrives in onRequestPermissionsResult.
	 */
	private void checkForPermission() {
		int audioPermissionCheck = ContextCompat.checkSelfPermission(MainActivity.this,
				Manifest.permission.RECORD_AUDIO);

		int storagePermissionCheck = ContextCompat.checkSelfPermission(MainActivity.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (audioPermissionCheck == PackageManager.PERMISSION_GRANTED && storagePermissionCheck == PackageManager.PERMISSION_GRANTED) {

			isPermissionAllowed = true;
			makeDir();

		} else {
			Toast.makeText(this, "You need to allow RECORD AUDIO PERMISSION for the app to work.", Toast.LENGTH_LONG).show();

            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
	}

    /**
     * Handles only request code 1 from checkForPermission. The grants are read by position in the
     * order they were asked for: audio first, then storage. A denial leaves the flag false, so the
     * next tap asks again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    isPermissionAllowed = true;
                    makeDir();
                }
                return;
            }
        }
    }

}
