/*
 * Plays back one WAV recording, shows its progress on a seek bar, and lets the user share it or
 * save it as a favorite under a chosen name. Playback always goes through startPlayer, which
 * prepares the player asynchronously. The prepared listener then seeks to m_StartPosition, starts,
 * and begins a 100 ms ticker that estimates the position from elapsed uptime. Pause,
 * seek-while-stopped and restored state all work by setting m_StartPosition before the next
 * prepare. Outside player mode the recording is treated as temporary and is deleted when the
 * activity finishes unless it was saved as a favorite.
 */
package com.zenrofen.jl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PlayEffectActivity extends Activity
{
	/**
	 * Id passed to showDialog and matched in onCreateDialog to build the name-entry dialog.
	 */
	private static final int SAVE_EFFECT_DIALOG = 1;
	private String m_EffectName;
	private boolean m_PlayerMode;
	private String m_SourcePath;
	private EditText m_InputBox;
	/**
	 * Starts as the opposite of player mode; a restored state replaces it with the save button's
	 * last enabled state.
	 */
	private boolean m_IsSaveEnabled;
	private Button m_SaveBtn, m_SendBtn;
	private MediaPlayer m_MediaPlayer;
	private SeekBar m_PlayerProgress;
	/**
	 * Length reported by WaveReader, used as the seek bar maximum; it stays 0 if the file can't be
	 * read.
	 */
	private int m_Duration;
	/**
	 * Estimated playback position, advanced by the ticker rather than read from the player, in the
	 * same millisecond units that seekTo takes.
	 */
	private int m_CurrentPosition = 0;
	private Button m_PlayBtn;
	private Handler m_Handler;
	/**
	 * Uptime at the last tick; the gap between it and now is what the next tick adds to
	 * m_CurrentPosition.
	 */
	private long m_StartTimeStamp;
	/**
	 * Position the next onPrepared seeks to; it is reset to 0 there, so a plain play restarts from
	 * the beginning unless a pause, a seek or restored state set it first.
	 */
	private int m_StartPosition;

	private Runnable onGetProgress = new Runnable()
	{

		@Override
		public void run()
		{
			// Once the player stops, pauses or completes, the ticker is not reposted and ends by
			// itself; onPrepared starts it again.
			if (m_MediaPlayer.isPlaying())
			{
				// Adds the measured gap, not a fixed 100: a tick that runs 112 ms after the last
				// one moves the position from 2000 to 2112.
				m_CurrentPosition += SystemClock.uptimeMillis() - m_StartTimeStamp;
				m_PlayerProgress.setProgress(m_CurrentPosition);
				m_StartTimeStamp = SystemClock.uptimeMillis();
				m_Handler.postDelayed(onGetProgress, 100);
			}
		}

	};

	private void startPlayer() throws IllegalArgumentException, IllegalStateException, IOException
	{
		// A running player is left alone, so pressing play again or seeking while stopped does not
		// restart playback twice.
		if (!m_MediaPlayer.isPlaying())
		{
			// reset returns the player to the idle state from stopped, paused or completed, which
			// setDataSource requires.
			m_MediaPlayer.reset();
			FileInputStream fs = new FileInputStream(m_SourcePath);
			try
			{
				m_MediaPlayer.setDataSource(fs.getFD());
			}
			finally
			{
				// The descriptor may be closed once setDataSource has returned; the finally block
				// closes the stream even if that call throws.
				fs.close();
			}
			// Returns at once; playback begins in the prepared listener set up in onCreate.
			m_MediaPlayer.prepareAsync();
		}
	}

	private void stopPlayer()
	{
		if (m_MediaPlayer.isPlaying())
		{
			m_MediaPlayer.stop();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Hardware volume keys then adjust the media stream this activity plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Grab some parameters
		m_SourcePath = getIntent().getStringExtra("source_path");
		m_EffectName = getIntent().getStringExtra("effect_name");
		m_PlayerMode = getIntent().getBooleanExtra("in_player_mode", false);
		m_IsSaveEnabled = !m_PlayerMode;

		// Determine the recording duration
		try
		{
			// Only the duration is needed; a failure here is logged and leaves m_Duration at 0.
			WaveReader wr = new WaveReader(m_SourcePath);
			m_Duration = wr.getDuration();
			wr.closeFile();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		setContentView(R.layout.effect_player);
		m_Handler = new Handler();

		// Set the effect name
		TextView tv = (TextView) findViewById(R.id.player_effect_name);
		tv.setText(m_EffectName);

		// Set up the progress bar
		m_PlayerProgress = (SeekBar) findViewById(R.id.player_progress);
		m_PlayerProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only drags by the user act here; setProgress calls from the ticker and the
				// listeners arrive with fromUser false.
				if (fromUser && m_MediaPlayer != null)
				{
					if (m_MediaPlayer.isPlaying())
					{
						// The player and the estimate jump together, so the ticker continues from
						// the new spot.
						m_MediaPlayer.seekTo(progress);
						m_CurrentPosition = progress;
					}
					else
					{
						// While stopped, a drag starts playback from the dragged spot, because
						// onPrepared seeks to m_StartPosition.
						m_StartPosition = progress;
						try
						{
							startPlayer();
						}
						catch (IllegalArgumentException e)
						{
							e.printStackTrace();
						}
						catch (IllegalStateException e)
						{
							e.printStackTrace();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		});
		// Setup the send button
		m_SendBtn = (Button) findViewById(R.id.player_send_btn);
		m_SendBtn.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("audio/wav");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, m_EffectName);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.created_with_note));
				// Shares the recording file itself as a stream attachment, with the effect name as
				// subject.
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(m_SourcePath)));

				try
				{
					startActivity(emailIntent);
				}
				catch (ActivityNotFoundException e)
				{
					// No app installed that can share the file
				}
			}
		});
		// This button is only needed if not in player mode
		m_SaveBtn = (Button) findViewById(R.id.player_save_btn);
		m_SaveBtn.setEnabled(!m_PlayerMode);
		m_SaveBtn.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View arg0)
			{
				showDialog(SAVE_EFFECT_DIALOG);
			}
		});
		m_PlayBtn = (Button) findViewById(R.id.player_play_btn);
		// Disabled while playing; onCompletion, onPause and a restored state enable it, and
		// onPrepared disables it again.
		m_PlayBtn.setEnabled(false);
		m_PlayBtn.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				try
				{
					startPlayer();
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		});
		m_MediaPlayer = new MediaPlayer();
		m_MediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{

			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// The next play starts from 0, and the bar is pinned to its end because the
				// estimate may fall short of m_Duration.
				m_CurrentPosition = 0;
				m_PlayBtn.setEnabled(true);
				m_PlayerProgress.setProgress(m_PlayerProgress.getMax());
			}
		});
		m_MediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{

			@Override
			public void onPrepared(MediaPlayer mp)
			{
				// Seeking before start makes playback begin at the requested spot; m_StartPosition
				// is then cleared so a later plain play starts at 0.
				mp.seekTo(m_StartPosition);
				mp.start();
				m_CurrentPosition = m_StartPosition;
				m_StartPosition = 0;
				m_PlayBtn.setEnabled(false);
				m_PlayerProgress.setMax(m_Duration);
				m_PlayerProgress.setProgress(m_CurrentPosition);
				// The timestamp and first tick are set only after start, so the estimate counts
				// playing time from this point.
				m_StartTimeStamp = SystemClock.uptimeMillis();
				m_Handler.postDelayed(onGetProgress, 100);

			}
		});
		// A fresh launch plays at once; a recreated activity instead waits at the saved position.
		if (savedInstanceState == null)
		{
			try
			{
				startPlayer();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// The play button stays disabled, so the user is told why.
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// onSaveInstanceState always stores false here, so this branch always enables the play
			// button.
			boolean play = savedInstanceState.getBoolean("start_playing", false);
			if (!play)
			{
				m_PlayBtn.setEnabled(true);

			}
			// Keeps a save that already happened from being offered again after recreation.
			m_IsSaveEnabled = savedInstanceState.getBoolean("save_enabled", true);
			m_StartPosition = savedInstanceState.getInt("start_position", 0);
			m_PlayerProgress.setMax(m_Duration);
			m_PlayerProgress.setProgress(m_StartPosition);
		}
		// Final word on the save button: enabled on a fresh launch outside player mode, disabled
		// in player mode or after a successful save.
		m_SaveBtn.setEnabled(m_IsSaveEnabled);
	}

	@Override
	protected Dialog onCreateDialog(int dialog_id)
	{
		Dialog dialog = null;
		switch (dialog_id)
		{
			case SAVE_EFFECT_DIALOG:
			{
				LayoutInflater factory = getLayoutInflater();

				final View textEntryView = factory.inflate(R.layout.save_effect_input, null);
				// Kept in a field because the OK listener reads the typed name later.
				m_InputBox = (EditText) textEntryView.findViewById(R.id.effect_name);
				m_InputBox.setText(m_EffectName);
				dialog = new AlertDialog.Builder(PlayEffectActivity.this).setTitle(getString(R.string.save_effect))
						.setMessage(getString(R.string.save_name_input)).setView(textEntryView)
						.setCancelable(true).setPositiveButton(getString(R.string.ok_button_txt), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Save off the effect with its proper name
								String name = m_InputBox.getText().toString();

								FavoritesAdapter fa = new FavoritesAdapter(PlayEffectActivity.this);
								fa.open();
								// On success the save button is disabled so the same recording is
								// not added twice; on failure nothing is shown.
								if (fa.createFavorite(name, m_SourcePath))
								{
									String toastTxt = getString(R.string.fav_created_fmt, name);
									Toast.makeText(PlayEffectActivity.this, toastTxt, Toast.LENGTH_SHORT).show();
									m_SaveBtn.setEnabled(false);
								}
								fa.close();
							}
						}).create();
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The ticker is removed before the player is released, so no queued tick touches a
		// released MediaPlayer.
		m_Handler.removeCallbacks(onGetProgress);
		m_MediaPlayer.release();
		// Only a real finish deletes; a destroy for a configuration change keeps the file for the
		// new instance.
		if (isFinishing() && !m_PlayerMode)
		{
			FavoritesAdapter fa = new FavoritesAdapter(this);
			fa.open();
			if (!fa.isFavoriteFile(m_SourcePath))
			{
				// If this recording isn't in favorites and we aren't in player mode, remove it
				File f = new File(m_SourcePath);
				f.delete();
			}
			fa.close();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (m_MediaPlayer.isPlaying())
		{
			m_MediaPlayer.pause();
			// Resume point for the next startPlayer, which prepares from scratch because a paused
			// player does not count as playing.
			m_StartPosition = m_CurrentPosition;
			m_PlayBtn.setEnabled(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("start_playing", false);
		// Stores the estimated position, which onCreate restores as m_StartPosition for the next
		// play.
		outState.putInt("start_position", m_CurrentPosition);
		outState.putBoolean("save_enabled", m_SaveBtn.isEnabled());
	}
}
