/*
 * Drives the recorder app's screens under Robolectric: recording, choosing an effect, playing,
 * saving favorites, the favorites list and the about screen, plus AudioRecorder on its own. Files
 * live in the svc_recordings folder on external storage, and a screen hands a file to the next
 * through the source_path and effect_name extras. Recordings read a tone that Tones.record feeds
 * to the recorder, so the written file can be compared with it exactly. Several tests swap the
 * AsyncTask executor to run tasks at once or to hold them back, and restore it when later steps
 * need real background work.
 */
package com.zenrofen.jl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RecorderJobsTest {
    /**
     * Both recording and applying an effect write here; one test puts a plain file in the folder's
     * place to make writing fail.
     */
    private final File recordings = new File(Environment.getExternalStorageDirectory(), "svc_recordings");

    @Before
    public void setUp() {
        // Storage is reported as mounted so that the screens go ahead and write files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports 500 ms, so the player's progress maximum is 500 and one
        // second of idling plays a file to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    private static String title(AlertDialog dialog) {
        // Gives null when there is no alert dialog yet, so a wait can keep polling.
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    /** A half-second tone, 500 ms long, in svc_recordings. */
    private File effectFile(String name) throws Exception {
        recordings.mkdirs();
        File file = new File(recordings, name);
        Tones.write(file.getPath(), Tones.tone(440, 8000, 0.5f));
        return file;
    }

    private static Intent player(File file, String name) {
        // source_path and effect_name are the extras the player reads its file and title from.
        return new Intent(RuntimeEnvironment.getApplication(), PlayEffectActivity.class)
                .putExtra("source_path", file.getPath()).putExtra("effect_name", name);
    }

    /** J1: the welcome dialog on the first run only; later runs hide the intro text. */
    @Test
    public void firstRunWelcomesThenHidesIntro() {
        ActivityController<RobotVoiceActivity> first = Robolectric.buildActivity(RobotVoiceActivity.class).setup();
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        assertEquals(View.VISIBLE, first.get().findViewById(R.id.intro_text).getVisibility());
        // Ending the first activity before building the second makes the later one a separate run.
        first.pause().stop().destroy();

        ShadowDialog.reset();
        RobotVoiceActivity later = Robolectric.buildActivity(RobotVoiceActivity.class).setup().get();
        // The first-run state outlives the activity: no welcome dialog this time, and the intro
        // text is hidden, not removed.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.INVISIBLE, later.findViewById(R.id.intro_text).getVisibility());
    }

    /** J2: two taps record current.wav and open the effect list; turning the phone while recording resets the new screen; a recording that cannot be written shows the error. */
    @Test
    public void recordingOpensEffectsOrShowsError() throws Exception {
        float[] tone = Tones.tone(440, 8000, 0.5f);
        AtomicInteger given = new AtomicInteger();
        Tones.record(tone, given);
        ActivityController<RobotVoiceActivity> controller = Robolectric.buildActivity(RobotVoiceActivity.class).setup();
        RobotVoiceActivity main = controller.get();
        Button button = main.findViewById(R.id.recording_btn);

        button.performClick();
        assertEquals(main.getString(R.string.rec_started_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.stop_recording_btn, shadowOf(button.getBackground()).getCreatedFromResId());
        // Two bytes per 16-bit sample, so the wait ends once the recorder has taken the whole
        // tone.
        Tones.await(() -> given.get() == tone.length * 2);
        button.performClick();
        // Leaving the screen before the stopped task has reported back.
        controller.pause().resume();
        // peek waits without consuming; the intent is then taken with getNextStartedActivity.
        Tones.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent apply = shadowOf(main).getNextStartedActivity();
        assertEquals(ApplyEffectActivity.class.getName(), apply.getComponent().getClassName());
        File current = new File(recordings, "current.wav");
        assertEquals(current.getPath(), apply.getStringExtra("source_path"));
        // The recording must come back sample for sample, and the button returns to the start
        // picture.
        assertArrayEquals(tone, Tones.read(current.getPath()), 0f);
        assertEquals(R.drawable.start_recording_btn, shadowOf(button.getBackground()).getCreatedFromResId());

        button.performClick();
        // Recreating the activity mid-recording, as turning the phone does; the old recording must
        // end with its stopped toast, and the new screen must show the start picture.
        RobotVoiceActivity turned = controller.recreate().get();
        String stopped = main.getString(R.string.rec_stopped_toast);
        Tones.await(() -> stopped.equals(ShadowToast.getTextOfLatestToast()));
        Button turnedButton = turned.findViewById(R.id.recording_btn);
        assertEquals(R.drawable.start_recording_btn, shadowOf(turnedButton.getBackground()).getCreatedFromResId());

        // Turned again before the recording task has started.
        ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
        turnedButton.performClick();
        turned = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(stopped, ShadowToast.getTextOfLatestToast());
        // Restores the real pool so that the next recording task actually runs.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Takes the button of the current activity, since the old one belongs to a destroyed
        // screen.
        turnedButton = turned.findViewById(R.id.recording_btn);

        // A plain file now sits where the folder was, so current.wav cannot be created and
        // recording must report its error.
        assertTrue(current.delete() && recordings.delete() && recordings.createNewFile());
        turnedButton.performClick();
        String error = main.getString(R.string.recording_error);
        Tones.await(() -> error.equals(title(ShadowAlertDialog.getLatestAlertDialog())));
        // A failed recording opens no effect list.
        assertNull(shadowOf(turned).getNextStartedActivity());
    }

    /** J3: Reverse writes a reversed output<N>.wav and opens the player with its name; a source that is no WAV shows the error. */
    @Test
    public void applyingEffectOpensPlayerOrShowsError() throws Exception {
        // Effect tasks run on the clicking thread, so the output exists before the looper is
        // idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File source = new File(Environment.getExternalStorageDirectory(), "source.wav");
        float[] tone = Tones.tone(440, 2500, 0.5f);
        Tones.write(source.getPath(), tone);
        ApplyEffectActivity apply = Robolectric.buildActivity(ApplyEffectActivity.class,
                new Intent().putExtra("source_path", source.getPath())).setup().get();
        ListView list = apply.getListView();
        assertEquals(8, list.getCount());

        // Position 5 is Reverse, as the effect_name check below confirms.
        list.performItemClick(null, 5, 0);
        ShadowLooper.idleMainLooper();
        // The dialog shown while applying is closed once the output is written.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent play = shadowOf(apply).getNextStartedActivity();
        assertEquals(PlayEffectActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(apply.getString(R.string.effect_reverse), play.getStringExtra("effect_name"));
        File output = new File(play.getStringExtra("source_path"));
        assertEquals(recordings, output.getParentFile());
        assertTrue(output.getName().matches("output\\d+\\.wav"));
        float[] reversed = Tones.read(output.getPath());
        assertEquals(tone.length, reversed.length);
        for (int i = 0; i < tone.length; i++) {
            assertEquals(tone[tone.length - 1 - i], reversed[i], 0f);
        }

        // Overwriting the source with text makes reading it as WAVE fail.
        Files.write(source.toPath(), "no wave in here, just text".getBytes());
        // Any effect, here position 0, must then show the error dialog and start no player.
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(apply.getString(R.string.applying_error), title(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(shadowOf(apply).getNextStartedActivity());
    }

    /** J4: plays at once and again; send shares the file; save makes one favorite; an unsaved effect goes on leaving. */
    @Test
    public void playerPlaysSendsSavesAndDeletesUnsaved() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Keeps the shadow of each MediaPlayer created, so the first one can be checked after its
        // activity ends.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        File saved = effectFile("output1.wav");
        ActivityController<PlayEffectActivity> controller = Robolectric.buildActivity(PlayEffectActivity.class,
                player(saved, "Echo")).setup();
        PlayEffectActivity play = controller.get();
        SeekBar progress = play.findViewById(R.id.player_progress);
        Button playButton = play.findViewById(R.id.player_play_btn);
        Button saveButton = play.findViewById(R.id.player_save_btn);
        assertEquals("Echo", ((TextView) play.findViewById(R.id.player_effect_name)).getText().toString());
        assertEquals(500, progress.getMax());
        // The play button starts disabled because playback begins at once on open.
        assertFalse(playButton.isEnabled());
        // One second is past the 500 ms duration, so playback ends, the button is enabled again
        // and the progress sits at the end.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(playButton.isEnabled());
        assertEquals(500, progress.getProgress());
        playButton.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(playButton.isEnabled());

        play.findViewById(R.id.player_send_btn).performClick();
        Intent send = shadowOf(play).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Echo", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));

        saveButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.effect_name)).setText("My echo");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Once saved, the save button is disabled, so one effect makes only one favorite.
        assertFalse(saveButton.isEnabled());
        FavoritesAdapter favorites = new FavoritesAdapter(play).open();
        Cursor all = favorites.getAllFavorites();
        assertTrue(all.moveToFirst());
        // Column 1 of the favorites cursor holds the name.
        assertEquals("My echo", all.getString(1));
        assertEquals(1, all.getCount());
        play.finish();
        // Finishing and destroying keeps a saved file and leaves the first player in END, that is
        // released.
        controller.pause().stop().destroy();
        assertTrue(saved.exists());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        File unsaved = effectFile("output2.wav");
        controller = Robolectric.buildActivity(PlayEffectActivity.class, player(unsaved, "Deep")).setup();
        // An effect that was never saved is deleted when its player finishes.
        controller.get().finish();
        controller.pause().stop().destroy();
        assertFalse(unsaved.exists());
    }

    private static MenuItem contextItem(int id, ListView list, int position) {
        // Builds the menu info a long-pressed row would carry, with its list position and row id
        // and no view.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position,
                list.getItemIdAtPosition(position));
        // The item id picks the action; these tests use 2 to mail and 1 to delete.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    /** J5: favorites by name; a tap plays one in player mode; the context menu mails one and deletes another. */
    @Test
    public void favoritesListPlayMailAndDelete() throws Exception {
        File bee = effectFile("output1.wav"), ant = effectFile("output2.wav");
        FavoritesAdapter favorites = new FavoritesAdapter(RuntimeEnvironment.getApplication()).open();
        favorites.createFavorite("bee", bee.getPath());
        favorites.createFavorite("ant", ant.getPath());
        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        ListView list = activity.getListView();
        // The list is sorted by name, not by insert order, so ant comes before bee.
        assertEquals("ant", ((Cursor) list.getItemAtPosition(0)).getString(1));
        assertEquals("bee", ((Cursor) list.getItemAtPosition(1)).getString(1));

        // Tapping a row opens the player with that favorite's path and name.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(bee.getPath(), play.getStringExtra("source_path"));
        assertEquals("bee", play.getStringExtra("effect_name"));
        PlayEffectActivity player = Robolectric.buildActivity(PlayEffectActivity.class, play).setup().get();
        // Opened for a file that is already a favorite, the player disables saving.
        assertFalse(player.findViewById(R.id.player_save_btn).isEnabled());

        assertTrue(activity.onContextItemSelected(contextItem(2, list, 1)));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("bee", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.fromFile(bee), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // Deleting removes the file, the favorite row and the list entry, and toasts the name.
        assertTrue(activity.onContextItemSelected(contextItem(1, list, 0)));
        assertFalse(ant.exists());
        assertFalse(favorites.isFavoriteFile(ant.getPath()));
        assertEquals(1, list.getCount());
        assertEquals(activity.getString(R.string.fav_removed_fmt, "ant"), ShadowToast.getTextOfLatestToast());
    }

    /** J6: the about screen shows the manifest's version, and both buttons send their intents. */
    @Test
    public void aboutShowsVersionAndSendsIntents() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version text comes from the manifest.
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version_txt)).getText().toString());
        about.findViewById(R.id.follow_btn).performClick();
        Intent follow = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, follow.getAction());
        assertEquals("market://search?q=pub:App DEV", follow.getDataString());
        about.findViewById(R.id.contact_btn).performClick();
        Intent contact = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, contact.getAction());
        assertArrayEquals(new String[] {"support@example.com"}, contact.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(about.getString(R.string.app_name) + " 1.0", contact.getStringExtra(Intent.EXTRA_SUBJECT));

        // With no app to open them, both buttons do nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        about.findViewById(R.id.follow_btn).performClick();
        about.findViewById(R.id.contact_btn).performClick();
        assertNull(shadowOf(about).getNextStartedActivity());
    }

    /** AudioRecorder records again into a new file after a stop. */
    @Test
    public void recorderRecordsAgainAfterStop() throws Exception {
        float[] tone = Tones.tone(440, 1600, 0.5f);
        // One AudioRecorder is reused for both files.
        AudioRecorder recorder = new AudioRecorder(Tones.RATE, 1, 16);
        recordings.mkdirs();
        for (String name : new String[] {"first.wav", "second.wav"}) {
            AtomicInteger given = new AtomicInteger();
            // Each pass feeds the tone afresh with a new byte counter.
            Tones.record(tone, given);
            File file = new File(recordings, name);
            assertTrue(recorder.startRecording(file.getPath()));
            // The test drives the reads itself, on its own thread, until every byte of the tone
            // has been handed out.
            while (given.get() < tone.length * 2) {
                recorder.readSamples();
            }
            // Stopping must succeed and the file must hold the tone exactly, on the second pass as
            // on the first.
            assertTrue(recorder.stopRecording());
            assertArrayEquals(tone, Tones.read(file.getPath()), 0f);
        }
    }
}
