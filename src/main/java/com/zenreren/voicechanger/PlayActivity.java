/*
 * Plays the converted recording and shows its progress on a seek bar and an mm:ss/mm:ss label. It
 * also lets the user save the recording under a chosen name, set it as the ringtone or share it.
 * The working file is current_out.wav in the app's data folder until a save moves it into a vc
 * folder on external storage; after that, saveFilePath points at the moved file, and play, share
 * and ringtone use it. Playback uses one MediaPlayer and a Timer that polls it every 10 ms; both
 * are dropped when playback completes and in onPause. Each finished play advances a counter in
 * default shared preferences, and every so often a second counter decides whether to load an
 * interstitial.
 */
package com.zenreren.voicechanger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This deals with audio player functionalities. Plays the recorded audio.
 */
public class PlayActivity extends Activity implements OnClickListener {

	private ImageView save_img;

	private ImageView ringtone_img;

	private ImageView share_img;

	private ImageView play_img, moreapps_img;

	private String dataPath;

	/**
	 * Null when nothing is playing. It is created in playRecord and released on completion, on a
	 * prepare failure and in onPause.
	 */
	MediaPlayer m_MediaPlayer;

	private Timer timer;

	private SeekBar player_seekbar;

	private TextView time_text;

	/**
	 * True while a play is in progress. onClick checks it so play does nothing during playback,
	 * and the timer task posts updates only while it is set.
	 */
	private boolean isTimerRunning;

	/**
	 * The "/mm:ss" suffix built by setDuration and appended by updateTime.
	 */
	private String duration;

	/**
	 * The full-screen loading dialog from showLoadingDialog. It stays null until the first one is
	 * shown, which is why the Facebook error path checks it.
	 */
	private Dialog dialog = null;

	private SharedPreferences prefs = null;

	/**
	 * Null until a save succeeds; after that it holds the full path of the moved file.
	 */
	private String saveFilePath;

	private RelativeLayout adBannerRelative;

	private AdView FBAdView;
	private InterstitialAd FBInterstitialAd;
	private AppLovinAdView adView;
	/**
	 * Recreated on each ad turn in handleAdLoading.
	 */
	private com.google.android.gms.ads.InterstitialAd mInterstitialAd;

	private void initialize() {

		AppLovinSdk.initializeSdk(this);
		// Makes AppLovin banners refresh every 10 seconds.
		AppLovinSdk.getInstance(getApplicationContext()).getSettings().setBannerAdRefreshSeconds(10);
		adBannerRelative = (RelativeLayout) findViewById(R.id.ad_banner_relative);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		showAdmobAdvertisement();

		FBInterstitialAd = new InterstitialAd(this, getString(R.string.FB_InterstitialAd_unit_id));

		// On error, this listener shows an AppLovin interstitial if one is ready and closes the
		// loading dialog.
		FBInterstitialAd.setAdListener(new InterstitialAdListener() {
			@Override
			public void onInterstitialDisplayed(Ad ad) {
			}

			@Override
			public void onInterstitialDismissed(Ad ad) {
				//FB Interstitial dismissed callback
			}

			@Override
			public void onError(Ad ad, AdError adError) {
				//FB Interstitial Ad error callback
				if(AppLovinInterstitialAd.isAdReadyToDisplay(PlayActivity.this)){
					AppLovinInterstitialAd.show(PlayActivity.this);
				}
				if(dialog!=null){
				dialog.dismiss();
				}
			}

			@Override
			public void onAdLoaded(Ad ad) {
			}

			@Override
			public void onAdClicked(Ad ad) {
				// Interstitial clicked callback
			}

			@Override
			public void onLoggingImpression(Ad ad) {
			}
		});

		// The same folder MainActivity.makeDir creates: the external storage root plus the package
		// name, which is shared by both classes.
		this.dataPath = android.os.Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/";

		this.dataPath = this.dataPath
				+ getClass().getPackage().getName();

		play_img = (ImageView) findViewById(R.id.play_img);
		save_img = (ImageView) findViewById(R.id.save_img);
		ringtone_img = (ImageView) findViewById(R.id.ringtone_img);
		share_img = (ImageView) findViewById(R.id.share_img);
		moreapps_img = (ImageView) findViewById(R.id.moreapps_img);

		play_img.setOnClickListener(this);
		moreapps_img.setOnClickListener(this);
		save_img.setOnClickListener(this);
		ringtone_img.setOnClickListener(this);
		share_img.setOnClickListener(this);

		time_text = (TextView) findViewById(R.id.time_text);
		time_text.setText("");
		player_seekbar = (SeekBar) findViewById(R.id.player_seekbar);

	}

	private void showFullScreenAd() {
		handleAdLoading();
	}

	/**
	 * The stored counter defaults to 1 and is raised by one on each call; when the result is
	 * divisible by ad_count, it is reset to 1 and an ad is loaded. With ad_count 3: 1→2 stores 2,
	 * then 2→3 loads an ad and stores 1. An ad is therefore loaded every ad_count − 1 calls.
	 * ad_count must not be 0, or the modulo throws ArithmeticException.
	 */
	private void handleAdLoading() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int counter = prefs.getInt("ad_counter", 1);
		counter = counter + 1;
		if (counter % getResources().getInteger(R.integer.ad_count) == 0) {
			prefs.edit().putInt("ad_counter", 1).apply();

			mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
			mInterstitialAd.setAdUnitId(getString(R.string.interstitialID));

			// The dialog is shown before loading, and both listener paths dismiss it, so it covers
			// the screen until the ad loads or fails.
			showLoadingDialog();

			mInterstitialAd.loadAd(new AdRequest.Builder().build());
			mInterstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int i) {
					dialog.dismiss();
					// If the AdMob ad fails to load, an AppLovin interstitial is shown instead.
					AppLovinInterstitialAd.show(PlayActivity.this);
				}

				@Override
				public void onAdLoaded() {
					dialog.dismiss();
					mInterstitialAd.show();

					super.onAdLoaded();
				}
			});
		}

		else {
			prefs.edit().putInt("ad_counter", counter).apply();
		}
	}

	private void showLoadingDialog() {
		dialog = new Dialog(this,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.loadingdialog);
		dialog.show();
	}

	/**
	 * Stops playback and polling when the screen leaves the foreground. Nulling the player makes
	 * any timer update still pending skip, and clearing isTimerRunning lets play start again on
	 * return.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (m_MediaPlayer != null) {
			m_MediaPlayer.release();
			m_MediaPlayer = null;
		}
		if (timer != null) {
			timer.cancel();
		}
		isTimerRunning = false;
		timer = null;
	}

	/**
	 * Same banner setup as MainActivity's, but with no listener.
	 */
	private void showAdmobBanner() {

		com.google.android.gms.ads.AdView adView = new com.google.android.gms.ads.AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getString(R.string.admobpublisherID));
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		adBannerRelative.removeAllViews();
		adBannerRelative.addView(adView);
	}

	

	private void showAdmobAdvertisement() {
		showAdmobBanner();
	}

	/**
	 * Plays the saved file if there is one, otherwise the working output, using a new MediaPlayer
	 * on each call. On IOException the player is released and nothing starts.
	 */
	private void playRecord() {

		m_MediaPlayer = new MediaPlayer();
		try {

			if (saveFilePath == null) {
				m_MediaPlayer.setDataSource(dataPath + "/"
						+ IConstants.OUTPUT_FILE_NAME);

			} else {
				m_MediaPlayer.setDataSource(saveFilePath);
			}

			// prepare is synchronous, so getDuration below already has the length in milliseconds.
			m_MediaPlayer.prepare();
			m_MediaPlayer
					.setOnCompletionListener(new OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							// Frees the player and stops the timer, and clearing isTimerRunning
							// lets play be tapped again. The bar is set to full so it ends there
							// rather than at the last polled position.
							m_MediaPlayer.reset();
							m_MediaPlayer.release();
							m_MediaPlayer = null;
							isTimerRunning = false;
							timer.cancel();
							player_seekbar.setProgress(player_seekbar
									.getMax());

							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									// "count" defaults to 1. Each completion either raises it by
									// one or, when it is divisible by ad_count, resets it to 1 and
									// calls showFullScreenAd. With ad_count 3, every 3rd
									// completion calls handleAdLoading, which loads an ad on every
									// 2nd call, so an ad loads every 6 finished plays.
									if (prefs
											.getInt("count", 1) % getResources()
											.getInteger(R.integer.ad_count) == 0) {
										prefs.edit().putInt("count", 1)
												.apply();
										showFullScreenAd();
									} else {
										int count = prefs
												.getInt("count", 1);
										count = count + 1;
										prefs.edit()
												.putInt("count", count)
												.apply();
									}
								}
							});
						}
					});
			// The bar's max is the duration in ms, so positions from getCurrentPosition map
			// straight onto it.
			player_seekbar.setProgress(0);
			player_seekbar.setMax(m_MediaPlayer.getDuration());
			setDuration(m_MediaPlayer.getDuration());
			m_MediaPlayer.start();
			startTimer();
		} catch (IOException e) {
			Log.e("ERROR", e.getMessage());
			m_MediaPlayer.release();
			m_MediaPlayer = null;
		}

	}

	/**
	 * Schedules a task every 10 ms, starting now. Timer runs it on its own thread, so each update
	 * is posted to the UI thread, where the player is checked again because onPause or completion
	 * may have nulled it in the meantime.
	 */
	private void startTimer() {

		timer = new Timer();
		isTimerRunning = true;

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (isTimerRunning) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (m_MediaPlayer != null
									&& m_MediaPlayer.isPlaying()) {
								player_seekbar.setProgress(m_MediaPlayer
										.getCurrentPosition());
								updateTime(m_MediaPlayer.getCurrentPosition());
							}
						}
					});
				}
			}
		}, 0, 10);
	}

	
	
	/**
	 * For example, 75300 ms gives 75 s, which is 1 min and 15 s, shown as "01:15" followed by the
	 * duration suffix.
	 */
	private void updateTime(int milisecs) {

		int secs = milisecs / 1000;
		int mins = secs / 60;
		secs = secs - (mins * 60);
		time_text.setText(getFormatNumber(mins) + ":" + getFormatNumber(secs)
				+ duration);

	}

	/**
	 * For example, 125000 ms gives 125 s, which is 2 min and 5 s, so duration becomes "/02:05".
	 */
	private void setDuration(int milisecs) {

		int secs = milisecs / 1000;
		int mins = secs / 60;
		secs = secs - (mins * 60);
		duration = "/" + getFormatNumber(mins) + ":" + getFormatNumber(secs);

	}

	/**
	 * Pads only values below 10, so 7 gives "07" and 12 gives "12".
	 */
	private String getFormatNumber(int number) {
		return number > 9 ? "" + number : "0" + number;
	}

	/**
	 * ringtone decides whether a successful save goes on to the ringtone prompt.
	 */
	private void showSaveFileDialog(final boolean ringtone) {
		View dialoglayout = getLayoutInflater().inflate(
				R.layout.edit_file_name, null);
		final EditText title_text = (EditText) dialoglayout
				.findViewById(R.id.title_text);
		Builder builder = new Builder(this);
		builder.setPositiveButton("Save",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Spaces and the characters / \ ; : , are removed, so " my voice/1 "
						// becomes "myvoice1". A name that ends up empty saves nothing and shows no
						// message.
						String cleanName = title_text.getText().toString()
								.trim().replace(" ", "").replace("/", "")
								.replace("\\", "").replace(";", "")
								.replace(":", "").replace(",", "");
						if (cleanName.length() > 0) {

							// Saved files go into a vc folder at the root of external storage,
							// which is created on the first save.
							String savePath = android.os.Environment
									.getExternalStorageDirectory()
									.getAbsolutePath() + "/" + "vc";
							File folder = new File(savePath);
							if (!folder.exists()) {
								folder.mkdir();
							}

							String nameOfFile = cleanName + ".wav";

							// If the recording was already saved, that file is the source, so a
							// second save moves it again under the new name.
							File currentOutWav = saveFilePath == null ? new File(dataPath,
									IConstants.OUTPUT_FILE_NAME) : new File(saveFilePath);
							final File newFile = new File(savePath, nameOfFile);
							// An existing name is refused rather than overwritten.
							if (newFile.exists()) {
								Toast.makeText(
										getApplicationContext(),
										"Cannot save, file name '" + nameOfFile
												+ "' is already exists.",
										Toast.LENGTH_LONG).show();

							} else if (!currentOutWav.renameTo(newFile)) {
								// The working output file is moved rather than copied. A failed
								// move saves nothing.
								Toast.makeText(getApplicationContext(),
										"Cannot save '" + nameOfFile + "'.",
										Toast.LENGTH_LONG).show();
							} else {
								// From then on, play and share use saveFilePath.
								saveFilePath = savePath + "/" + nameOfFile;
								Toast.makeText(
										getApplicationContext(),
										"Recording successfully saved as '"
												+ saveFilePath + "'.",
										Toast.LENGTH_LONG).show();

								// Here dialog is the DialogInterface parameter, which hides the
								// loading-dialog field.
								dialog.cancel();

								// The ringtone prompt gets the cleaned name as its title and the
								// size of the moved file.
								if (ringtone) {
									// Set as ringtone
									showSetRingtoneAlert(cleanName,
											newFile.length());

								}
							}
						}
					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.setView(dialoglayout);
		builder.show();
	}

	/**
	 * From API 23 on, writing system settings needs a separate grant. Without it, the user is sent
	 * to this app's settings screen and no prompt is shown, so the ringtone can be set only on a
	 * later ringtone save.
	 */
	private void showSetRingtoneAlert(final String ringtoneName,
			final long fileSize) {

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
			// means you do not have permission
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			intent.setData(Uri.parse("package:" + getPackageName()));
			startActivity(intent);
		} else {
			AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
			downloadDialog
					.setTitle("Set Ringtone")
					.setMessage(
							"Are you sure you want to set the phone's current ringtone to: '"
									+ ringtoneName + "'?")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int pos) {
									setRingtone(ringtoneName, fileSize);
									dialog.cancel();
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int pos) {
									dialog.cancel();
								}
							});
			AlertDialog alert = downloadDialog.create();
			alert.show();
		}
	}

	private void shareWithFriends(String filePath) {
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");

			intent.putExtra(Intent.EXTRA_TEXT, IConstants.GOOGLE_SHAREURL);

			intent.setType("audio/wav");
			intent.putExtra(Intent.EXTRA_STREAM,
					Uri.parse("file://" + filePath));

			startActivity(Intent.createChooser(intent,
					"Complete action using"));
		} catch (Exception e) {
			Toast.makeText(this, "Cannot share: " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Registers saveFilePath in MediaStore as a ringtone-only audio entry, then makes the returned
	 * URI the default ringtone. It depends on saveFilePath having been set by the save that led
	 * here.
	 */
	private void setRingtone(String ringtonTitle, long fileSize) {

		ContentResolver mCr = getContentResolver();
		ContentValues values = new ContentValues();

		values.put(MediaStore.MediaColumns.DATA, saveFilePath);
		values.put(MediaStore.MediaColumns.TITLE, ringtonTitle);

		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav");
		values.put(MediaStore.MediaColumns.SIZE, fileSize);

		values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));

		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// The content URI is picked from the path: external storage if the path lies under it,
		// internal otherwise.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(saveFilePath);
		Uri newUri = mCr.insert(uri, values);

		// Throwable is caught, so a failed set is only logged and the success toast is skipped.
		try {

			RingtoneManager.setActualDefaultRingtoneUri(
					getApplicationContext(), RingtoneManager.TYPE_RINGTONE,
					newUri);
			Toast.makeText(
					getApplicationContext(),
					"Recording '" + ringtonTitle
							+ "' is now your ringtone.",
					Toast.LENGTH_LONG).show();

		} catch (Throwable t) {
			Log.e("ERROR", t.getMessage(), t);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play);

		initialize();
	}

	/**
	 * Play is ignored while a play is in progress. Save and ringtone open the same dialog and
	 * differ only in its flag.
	 */
	@Override
	public void onClick(View v) {
		if (v == play_img) {
			if (!isTimerRunning) {
				playRecord();
			}
		} else if (v == save_img) {
			showSaveFileDialog(false);
		} else if (v == ringtone_img) {
			showSaveFileDialog(true);
		} else if (v == share_img) {

			// Same choice of file as in playRecord.
			if (saveFilePath == null) {

				shareWithFriends(dataPath + "/" + IConstants.OUTPUT_FILE_NAME);

			} else {
				shareWithFriends(saveFilePath);
			}

		} else if (v == moreapps_img) {
			showMoreApps();
		}
	}

	/**
	 * Opens a store search; any exception, such as no app for market: links, is swallowed.
	 */
	private void showMoreApps() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Example Studio\"")));
		} catch (Exception e) {
		}
	}

	
}
