/*
 * Main recording screen: it picks a sample rate the device accepts, and one button toggles a
 * background task that records 16-bit mono audio to a fixed WAV path. The task reports back on the
 * UI thread through onRecordingStarted and onRecordingStopped; a normal stop opens
 * ApplyEffectActivity with the file path, and an error is shown in a dialog. A running task is
 * carried across a configuration change by being detached in onRetainNonConfigurationInstance and
 * reattached in onCreate. A welcome dialog is shown until the first onPause records that the app
 * has run.
 */
package com.zenrofen.jl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RobotVoiceActivity extends Activity
{
	/**
	 * Id for the welcome dialog built in onCreateDialog.
	 */
	private static final int FIRST_RUN_DIALOG = 1;
	public static final String OUTPUT_FILE_PREFIX = "output";
	public static final String RECORDINGS_FOLDER = "svc_recordings";
	/**
	 * Every recording is written to this same name inside the recordings folder.
	 */
	private static final String CURRENT_RECORDING = "current.wav";
	/**
	 * Shared and mutable: onCreate overwrites it with the first rate the device accepts, and the
	 * current value stays if none is accepted.
	 */
	public static int RECORDING_SAMPLERATE = 16000;
	/**
	 * True from onPreExecute until onRecordingStopped; decides whether the record button starts or
	 * stops.
	 */
	private boolean m_Recording = false;
	private Button m_RecordingBtn;
	private Button m_AboutBtn;
	private Button m_FavsBtn;
	private SharedPreferences m_Prefs;
	private boolean m_IsFirstRun;

	/**
	 * Runs the capture loop off the UI thread; the Long result is the sum of the readSamples
	 * calls, and no progress is published.
	 */
	private class AudioRecorderThread extends AsyncTask<AudioRecorderThread.RecorderParams, Long, Long>
	{
		private RecorderParams m_Params;
		private boolean m_ThrewException;
		/**
		 * Written on the UI thread and read by the loop on the worker thread, hence volatile.
		 */
		private volatile boolean m_StopRecording;
		private AudioRecorder m_Recorder;
		private Exception m_Exception;
		private float m_RecordingTime;
		/**
		 * Activity that receives the UI-thread callbacks; swapped across a configuration change by
		 * detachActivity and attachActivity.
		 */
		RobotVoiceActivity m_Activity = null;

		public class RecorderParams
		{
			public int m_SampleFreq, m_ChannelCount, m_BitsPerSample;
			public String m_Path;
		}

		public AudioRecorderThread(RobotVoiceActivity act)
		{
			attachActivity(act);
		}

		public void attachActivity(RobotVoiceActivity act)
		{
			m_Activity = act;

		}

		public void detachActivity()
		{
			m_Activity = null;
		}

		@Override
		protected Long doInBackground(RecorderParams... params)
		{
			long totalSamples = 0;
			// Only the first parameter object is used.
			m_Params = params[0];
			try
			{
				m_Recorder = new AudioRecorder(m_Params.m_SampleFreq, m_Params.m_ChannelCount,
						m_Params.m_BitsPerSample);
				m_Recorder.startRecording(m_Params.m_Path);
				// Each pass blocks on one read, so a stop request or cancel(false) takes effect
				// once the current read returns.
				while (!m_StopRecording && !isCancelled())
				{
					totalSamples += m_Recorder.readSamples();
				}
				m_Recorder.stopRecording();
				// For 16000 Hz, 1 channel and 16 bits this is 16000 × 1 × 2 = 32000, so a total of
				// 64000 gives 2.0.
				long bytesPerSecond = m_Params.m_SampleFreq * m_Params.m_ChannelCount * (m_Params.m_BitsPerSample / 8);
				m_RecordingTime = (float) totalSamples / bytesPerSecond;
			}
			catch (Exception e)
			{
				m_ThrewException = true;
				m_Exception = e;
				e.printStackTrace();
				try
				{
					// A read that failed skipped the stop above; this releases the recorder and file.
					if (m_Recorder != null)
					{
						m_Recorder.stopRecording();
					}
				}
				catch (Exception stopError)
				{
					// The first error is the one reported.
				}
			}
			return totalSamples;
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			// m_Activity must be attached here and in the other UI-thread callbacks, or they fail.
			// A task cancelled before it started has no parameters.
			m_Activity.onRecordingStopped(m_Params == null ? null : m_Params.m_Path, isCancelled(), m_ThrewException,
					m_Exception);
		}

		@Override
		protected void onPostExecute(Long result)
		{
			super.onPostExecute(result);
			// A cancelled task reports through onCancelled instead, so onRecordingStopped runs
			// once per task.
			if (!isCancelled())
			{
				m_Activity.onRecordingStopped(m_Params.m_Path, isCancelled(), m_ThrewException, m_Exception);
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The flags are reset on the UI thread before the worker starts.
			m_StopRecording = false;
			m_ThrewException = false;
			// This also re-enables the record button that the click disabled.
			m_Activity.onRecordingStarted();

		}

		@Override
		protected void onProgressUpdate(Long... values)
		{
			super.onProgressUpdate(values);
		}

		/**
		 * Only asks the loop to end; the task then finishes normally and reports through
		 * onPostExecute.
		 */
		public void stopRecording()
		{
			m_StopRecording = true;
		}
	}

	private AudioRecorderThread m_RecorderThread = null;

	/**
	 * Copies the asset of the same name into the app's private file storage in 4 KB chunks,
	 * replacing any existing file.
	 */
	private void extractAsset(String name) throws FileNotFoundException, IOException
	{
		FileOutputStream out = openFileOutput(name, Context.MODE_PRIVATE);
		InputStream in = getAssets().open(name);
		byte[] buf = new byte[4096];
		int count;
		while ((count = in.read(buf)) > 0)
		{
			out.write(buf, 0, count);
		}
		out.close();
		in.close();
	}

	/**
	 * Returns a folder of this name under external storage when that is mounted, creating it if
	 * needed, and otherwise the app's own directory of that name from getDir.
	 */
	public static String getStorageDir(Context context, String name)
	{
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + '/' + name);
			dir.mkdirs();
		}
		else
		{
			dir = context.getDir(name, MODE_WORLD_READABLE);
		}
		return dir.getAbsolutePath();
	}

	private void onRecordingStarted()
	{
		// The audio mode is set back to normal at the start of each recording.
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		am.setMode(AudioManager.MODE_NORMAL);
		m_Recording = true;
		m_RecordingBtn.setBackgroundResource(R.drawable.stop_recording_btn);
		m_RecordingBtn.setEnabled(true);
		Toast.makeText(this, getString(R.string.rec_started_toast), Toast.LENGTH_SHORT).show();
	}

	private void onRecordingStopped(String destinationPath, boolean wasCancelled, boolean threwException, Exception e)
	{

		// The button returns to its idle state in every outcome, before deciding what else to
		// show.
		m_Recording = false;
		m_RecordingBtn.setBackgroundResource(R.drawable.start_recording_btn);
		m_RecordingBtn.setEnabled(true);
		Toast.makeText(this, getString(R.string.rec_stopped_toast), Toast.LENGTH_SHORT).show();
		// An error takes precedence even if the task was also cancelled; only a clean, uncancelled
		// stop moves on to applying effects.
		if (threwException)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Show the recording error with the exception's message
			builder.setTitle(getString(R.string.recording_error)).setMessage(e.getMessage())
					.setPositiveButton(getString(R.string.ok_button_txt), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					}).setCancelable(true);

			AlertDialog dialog = builder.create();
			dialog.show();
		}
		else
		{
			if (!threwException && !wasCancelled)
			{
				// Hands the fixed recording path to the effect screen.
				Intent intent = new Intent(this, ApplyEffectActivity.class);
				intent.putExtra("source_path", destinationPath);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Tried in order; the first rate whose minimum buffer size is not an error code becomes
		// RECORDING_SAMPLERATE.
		int samplerates[] =
		{ 16000, 8000, 22050, 44100 };
		for (int i = 0; i < samplerates.length; ++i)
		{
			int bufferSize = AudioRecord.getMinBufferSize(samplerates[i], AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE)
				continue;
			RobotVoiceActivity.RECORDING_SAMPLERATE = samplerates[i];
			break;
		}
		m_Prefs = getPreferences(MODE_PRIVATE);
		// Defaults to true until onPause writes false.
		m_IsFirstRun = m_Prefs.getBoolean("is_first_run", true);
		m_Recording = false;

		m_AboutBtn = (Button) findViewById(R.id.about_btn);
		m_AboutBtn.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(RobotVoiceActivity.this, AboutActivity.class);
				startActivity(intent);
			}

		});

		m_FavsBtn = (Button) findViewById(R.id.favorites_btn);
		m_FavsBtn.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(RobotVoiceActivity.this, FavoritesActivity.class);
				startActivity(intent);
			}

		});

		m_RecordingBtn = (Button) findViewById(R.id.recording_btn);
		m_RecordingBtn.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (m_Recording)
				{
					// Stays disabled until onRecordingStopped re-enables it, so a second tap can't
					// act on the ending task.
					m_RecordingBtn.setEnabled(false);
					m_RecorderThread.stopRecording();
					// Dropping the reference means onPause won't cancel, and a configuration
					// change won't retain, a task that is already stopping.
					m_RecorderThread = null;
				}
				else
				{
					m_RecorderThread = new AudioRecorderThread(RobotVoiceActivity.this);
					AudioRecorderThread.RecorderParams params = m_RecorderThread.new RecorderParams();
					// The path is rebuilt each time, so a change in external storage state between
					// recordings is picked up.
					params.m_Path = new File(getStorageDir(RobotVoiceActivity.this, RECORDINGS_FOLDER),
							CURRENT_RECORDING).getAbsolutePath();
					params.m_BitsPerSample = 16;
					params.m_ChannelCount = 1;
					params.m_SampleFreq = RECORDING_SAMPLERATE;
					// Stays disabled until onPreExecute calls onRecordingStarted.
					m_RecordingBtn.setEnabled(false);
					m_RecorderThread.execute(params);
				}
			}
		});

		// On first run the intro text stays and the welcome dialog is shown; afterwards only the
		// text is hidden.
		if (m_IsFirstRun)
		{
			showDialog(FIRST_RUN_DIALOG);
		}
		else
		{
			View tv = findViewById(R.id.intro_text);
			tv.setVisibility(View.INVISIBLE);
		}

		// A task kept by the previous instance gets this activity back for its UI-thread
		// callbacks.
		if (getLastNonConfigurationInstance() != null)
		{
			m_RecorderThread = (AudioRecorderThread) getLastNonConfigurationInstance();
			m_RecorderThread.attachActivity(this);
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialog_id)
	{
		Dialog dialog = null;
		switch (dialog_id)
		{
			case FIRST_RUN_DIALOG:
			{
				dialog = new AlertDialog.Builder(RobotVoiceActivity.this).setTitle(getString(R.string.welcome))
						.setMessage(getString(R.string.intro_text)).setCancelable(true)
						.setPositiveButton(getString(R.string.ok_button_txt), null).create();
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(dialog_id);
			}
		}
		return dialog;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The task is gone once stop was tapped, and then finishes on its own.
		if (m_Recording && m_RecorderThread != null)
		{
			// cancel(false) doesn't interrupt the worker; the loop sees isCancelled, stops the
			// recorder, and onCancelled reports with wasCancelled true, so no effect screen opens.
			m_RecorderThread.cancel(false);
		}
		SharedPreferences.Editor editor = m_Prefs.edit();
		// Written on every pause, so the welcome dialog appears only until the app first leaves
		// the foreground.
		editor.putBoolean("is_first_run", false);
		editor.commit();
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		Object retained = null;
		// Only a running task is kept; detaching clears its reference to this instance, which is
		// being destroyed.
		if ((m_RecorderThread != null) && m_Recording)
		{
			m_RecorderThread.detachActivity();
			retained = m_RecorderThread;
		}
		return retained;
	}
}
