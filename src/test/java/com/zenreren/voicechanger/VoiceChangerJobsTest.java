/*
 * Drives the voice changer's three screens under Robolectric, from recording through effects to
 * playback, saving, ringtone, sharing and ads. Each test builds its activities itself and checks
 * what they leave behind: files in the app's data folder on external storage, started intents,
 * dialogs, toasts and rows handed to a content provider. Recording reads a tone that Tones.record
 * feeds to the recorder, and effects read an input file that Tones.write puts in place, so results
 * can be compared sample by sample. Several tests replace the AsyncTask executor, either to run
 * tasks at once on the click or to hold them back, so the test sets the order of background work.
 */
package com.zenreren.voicechanger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.app.AppOpsManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;


import com.zenrofen.jl.Tones;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VoiceChangerJobsTest {
    /**
     * The folder that a permission grant creates; the input and output files inside it are the
     * ones the screens read and write, so tests create, delete and read them directly to set up or
     * observe a step.
     */
    private final File data = new File(Environment.getExternalStorageDirectory(), "com.zenreren.voicechanger");
    private final File in = new File(data, IConstants.INPUT_FILE_NAME);
    private final File out = new File(data, IConstants.OUTPUT_FILE_NAME);

    @Before
    public void setUp() {
        // Every MediaPlayer data source reports 61500 ms. That is why the seek bar's maximum is
        // 61500, why the time text ends in 01:01 (61 whole seconds), and why a 62-second idle lets
        // a playback finish.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61500, 0));
    }

    private void grant() {
        // Granting on the application before an activity is built means the screen finds both
        // rights already held, so a recording tap starts recording instead of asking again.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static String started(android.app.Activity activity) {
        // Pops the next started intent, so each call consumes one; a test that calls it twice
        // expects two starts, in that order.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** V1: the screen shows its controls at phone size, asks for both permissions, and a grant makes the data folder. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void startAsksForPermissionsAndGrantMakesDataFolder() {
        // setup() runs create, start and resume, so the permission request and the banner are in
        // place before any check.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.ad_banner_relative)).getChildCount());
        // Lets posted work and layout run so the controls have sizes and screen positions to
        // check.
        ShadowLooper.idleMainLooper();
        for (int id : new int[] {R.id.recording_img, R.id.mic_img}) {
            View control = main.findViewById(id);
            int[] at = new int[2];
            control.getLocationOnScreen(at);
            // At xhdpi one dp is two pixels, so the 360 by 640 dp screen is 720 by 1280 pixels;
            // each control must have a height and lie wholly inside it.
            assertTrue(control.getHeight() > 0 && at[0] >= 0 && at[0] + control.getWidth() <= 720
                    && at[1] >= 0 && at[1] + control.getHeight() <= 1280);
        }
        assertNotNull(ShadowToast.getLatestToast());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);

        // With no grant yet, a recording tap asks for the permissions again, which gives a new
        // request object, and leaves the control tagged as not recording.
        main.findViewById(R.id.recording_img).performClick();
        assertNotSame(request, shadow.getLastRequestedPermission());
        assertEquals(IConstants.TAG_NO, main.findViewById(R.id.recording_img).getTag());

        assertFalse(data.exists());
        // Answering request code 1 with both rights granted is what creates the data folder, which
        // did not exist before.
        main.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(data.isDirectory());
    }

    /** V2: two taps record what AudioRecord gives into current_in.wav and open the effects. */
    @Test
    public void recordingWritesInputAndOpensEffects() throws Exception {
        grant();
        float[] tone = Tones.tone(440, 8000, 0.5f);
        AtomicInteger given = new AtomicInteger();
        // Makes the recorder read this tone, counting in given the bytes it has handed out.
        Tones.record(tone, given);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView recording = main.findViewById(R.id.recording_img);
        TextView message = main.findViewById(R.id.msg_text);

        main.findViewById(R.id.mic_img).performClick();
        assertEquals(R.drawable.recording_on, shadowOf(recording.getDrawable()).getCreatedFromResId());
        assertEquals(main.getString(R.string.recording_on), message.getText().toString());
        // Two bytes per 16-bit sample, so the wait ends once the recorder has taken the whole
        // tone.
        Tones.await(() -> given.get() == tone.length * 2);

        recording.performClick();
        assertEquals(R.drawable.recording_off, shadowOf(recording.getDrawable()).getCreatedFromResId());
        assertEquals(main.getString(R.string.recording_off), message.getText().toString());
        assertEquals(SelectActivity.class.getName(), started(main));
        // The file must grow past the 44-byte header and hold as many samples as the tone before
        // its samples are compared; until then the task may still be writing.
        Tones.await(() -> in.length() > 44 && Tones.read(in.getPath()).length == tone.length);
        assertArrayEquals(tone, Tones.read(in.getPath()), 0f);
        assertEquals(IConstants.RECORDING_SAMPLERATE, new com.zenrofen.jl.WaveReader(in.getPath()).getSampleFreq());

        // A stop tapped before the task has started still ends that recording.
        List<Runnable> queued = new ArrayList<>();
        // From here AsyncTask work is only queued, so both the start and the stop tap happen
        // before the recording task runs.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        recording.performClick();
        recording.performClick();
        // Running the queued task on its own thread with a five-second join shows that it returns
        // by itself; as a daemon it cannot keep the test JVM running if it does not.
        Thread task = new Thread(queued.get(0));
        task.setDaemon(true);
        task.start();
        task.join(5000);
        assertFalse(task.isAlive());
    }

    /** V3: the privacy policy opens in a browser. */
    @Test
    public void privacyPolicyOpensItsAddress() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops whatever intent setup may have started, so the next pop is the one from the
        // privacy click.
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.privacy_policy).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://apps-privacy.example/privacy-policy.html", view.getDataString());
    }

    /** V4: each of the ten areas writes current_out.wav from current_in.wav, then opens the player. */
    @Test
    public void everyEffectWritesOutputAndOpensPlayer() throws Exception {
        // Effect tasks run on the clicking thread, so each click has written the output before the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        data.mkdirs();
        float[] tone = Tones.tone(400, 8000, 0.1f);
        Tones.write(in.getPath(), tone);
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
        int[] areas = {R.id.affect1_relative, R.id.affect2_relative, R.id.affect3_relative, R.id.affect4_relative,
                R.id.affect5_relative, R.id.affect6_relative, R.id.affect7_relative, R.id.affect8_relative,
                R.id.affect9_relative, R.id.affect10_relative};
        float[][] results = new float[areas.length][];
        for (int i = 0; i < areas.length; i++) {
            // Deleted before each click so that the read can only see the file this effect wrote.
            out.delete();
            select.findViewById(areas[i]).performClick();
            // Delivers the task's posted result, which starts the player.
            ShadowLooper.idleMainLooper();
            assertEquals(PlayActivity.class.getName(), started(select));
            results[i] = Tones.read(out.getPath());
        }
        // Areas one to ten map, in this order, to the effects named here.
        float[] chipmunk = results[0], alien = results[1], slow = results[2], deep = results[3], echo = results[4],
                reverse = results[5], robot = results[6], normal = results[7], robotMouse = results[8], evil = results[9];
        assertArrayEquals(tone, normal, 0f);
        for (int i = 0; i < tone.length; i++) {
            assertEquals(tone[tone.length - 1 - i], reverse[i], 0f);
        }
        // Chipmunk halves the length and slow doubles it; robot is checked as an echo with a short
        // 320-sample delay.
        assertEquals(tone.length / 2, chipmunk.length);
        assertEquals(tone.length * 2, slow.length);
        assertEcho(tone, echo, 4000, 0.5f);
        assertEcho(tone, robot, 320, 0.8f);
        // A 400 Hz input comes out near 280 Hz for deep and near 800 Hz for alien, measured by
        // Tones.frequency over 2048 samples, within 15 and 40 Hz.
        assertEquals(280, Tones.frequency(deep, 2048), 15);
        assertEquals(800, Tones.frequency(alien, 2048), 40);
        // The last two effects are only required to change the sound and to differ from each
        // other, with robot mouse half as long and evil the same length.
        assertFalse(Arrays.equals(tone, robotMouse) || Arrays.equals(tone, evil) || Arrays.equals(robotMouse, evil));
        assertEquals(tone.length / 2, robotMouse.length);
        assertEquals(tone.length, evil.length);
    }

    /** Each output sample is its input plus decay times the output one delay earlier. */
    private static void assertEcho(float[] input, float[] output, int delay, float decay) {
        assertEquals(input.length, output.length);
        for (int i = 0; i < input.length; i++) {
            // The feedback reads the output, not the input, so echoes repeat: with delay 4000 and
            // decay 0.5, sample 8000 is input[8000] + 0.5 × output[4000], and output[4000] already
            // holds input[4000] + 0.5 × input[0]. Samples before the delay must equal their input.
            float expected = input[i] + (i >= delay ? decay * output[i - delay] : 0);
            // Two 16-bit steps of tolerance cover the rounding of the stored sample and of the
            // fed-back one.
            assertEquals(expected, output[i], 2f / 32768);
        }
    }

    /** V5: every second visit shows the loading dialog, which the ad stand-in's answer closes. */
    @Test
    public void everySecondVisitShowsLoadingUntilAdAnswers() throws Exception {
        Robolectric.buildActivity(SelectActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
        // The second visit shows the loading dialog exactly once, and by the end of setup the
        // answer has already closed it.
        Robolectric.buildActivity(SelectActivity.class).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList(loading), ShadowDialog.getShownDialogs());
        assertFalse(loading.isShowing());
        // Reset so that an absent dialog on the third visit is not masked by the earlier one.
        ShadowDialog.reset();
        Robolectric.buildActivity(SelectActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());

        // The player counts a visit at every third finished playback; this one is the second visit.
        PlayActivity play = player();
        for (int plays = 0; plays < 3; plays++) {
            assertTrue(ShadowDialog.getShownDialogs().isEmpty());
            play.findViewById(R.id.play_img).performClick();
            // Each play needs 62 seconds of idle, past the 61.5-second duration, for playback to
            // finish and be counted.
            ShadowLooper.idleMainLooper(62, TimeUnit.SECONDS);
        }
        // Only after the third finished playback is a dialog shown, and it is already closed.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private PlayActivity player() throws Exception {
        data.mkdirs();
        // The output file must exist before the player is built, since that is the file it plays.
        Tones.write(out.getPath(), Tones.tone(400, 1600, 0.1f));
        return Robolectric.buildActivity(PlayActivity.class).setup().get();
    }

    /** Types a name into the save dialog that button opens, and confirms it. */
    private static void save(PlayActivity play, int button, String name) {
        // The clicked button opens the name dialog, and the newest alert dialog is taken to be
        // that one.
        play.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.title_text)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted after the confirm run, such as toasts and file moves.
        ShadowLooper.idleMainLooper();
    }

    /** V6: play shows the duration and position; a tap while playing is ignored. */
    @Test
    public void playShowsTimeAndIgnoresTapsWhilePlaying() throws Exception {
        PlayActivity play = player();
        play.findViewById(R.id.play_img).performClick();
        // Read straight from the activity so that instances can be compared after a second tap.
        MediaPlayer player = play.m_MediaPlayer;
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(out.getPath()), shadowOf(player).getDataSource());
        assertEquals(61500, ((SeekBar) play.findViewById(R.id.player_seekbar)).getMax());
        TextView time = play.findViewById(R.id.time_text);
        // The time text follows the player over time, so the test waits for position 00:00 and 61
        // whole seconds shown as 01:01.
        Tones.await(() -> time.getText().toString().equals("00:00/01:01"));
        play.findViewById(R.id.play_img).performClick();
        // A second tap while playing keeps the same MediaPlayer rather than making a new one.
        assertSame(player, play.m_MediaPlayer);
    }

    /** V7: the name dialog moves the output to vc/<name>.wav; an empty or taken name saves nothing. */
    @Test
    public void saveMovesOutputUnderNewNameOnly() throws Exception {
        File vc = new File(Environment.getExternalStorageDirectory(), "vc");
        vc.mkdirs();
        // createNewFile must succeed so that the name "taken" is really in use.
        assertTrue(new File(vc, "taken.wav").createNewFile());
        PlayActivity play = player();

        // A name of only blanks saves nothing.
        save(play, R.id.save_img, "  ");
        save(play, R.id.save_img, "taken");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("already exists"));
        assertTrue(out.exists());
        // Neither failed save moved the output or added a file to vc.
        assertEquals(1, vc.list().length);

        save(play, R.id.save_img, "my voice");
        // Spaces are removed from the name: "my voice" becomes myvoice.wav.
        File saved = new File(vc, "myvoice.wav");
        assertTrue(saved.exists());
        assertFalse(out.exists());
        play.findViewById(R.id.play_img).performClick();
        // After the move, play uses the saved file, not the old output path.
        assertEquals(DataSource.toDataSource(saved.getPath()), shadowOf(play.m_MediaPlayer).getDataSource());

        // A move that fails, here of a file gone meanwhile, saves nothing and says so.
        assertTrue(saved.delete());
        // The output is already gone and now the saved file too, so the move has no source and
        // fails.
        save(play, R.id.save_img, "again");
        assertEquals("Cannot save 'again.wav'.", ShadowToast.getTextOfLatestToast());
    }

    /** Answers the ringtone row's insert and type, as the media provider would. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so that the test can read the values after the activity inserts through the
         * resolver.
         */
        static ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Id 7 is what must later appear at the end of the default ringtone uri.
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mp3";
        }
    }

    /** V8: without the right to write settings, their screen opens; once allowed, a second save on the same screen sets the ringtone. */
    @Test
    public void ringtoneAsksForSettingsOrSetsDefault() throws Exception {
        PlayActivity play = player();
        AppOpsManager appOps = play.getSystemService(AppOpsManager.class);
        // With write-settings access refused, a ringtone save must send the user to that setting's
        // screen for this package.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), play.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        save(play, R.id.ringtone_img, "first");
        Intent settings = shadowOf(play).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + play.getPackageName(), settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), play.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Registers MediaProvider under the authority "media", so the ringtone row's insert lands
        // in it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        save(play, R.id.ringtone_img, "second");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // With access allowed, saving under a name asks for confirmation before setting the
        // ringtone.
        assertEquals("Set Ringtone", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        File saved = new File(Environment.getExternalStorageDirectory(), "vc/second.wav");
        // The moved file must hold data past its 44-byte header.
        assertTrue(saved.length() > 44);
        assertEquals(saved.getPath(), MediaProvider.inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(MediaProvider.inserted.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(saved.length(), (long) MediaProvider.inserted.getAsLong(MediaStore.MediaColumns.SIZE));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(play, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone is the media content uri for the file's path plus the row id 7 that
        // insert returned.
        assertEquals(MediaStore.Audio.Media.getContentUriForPath(saved.getPath()) + "/7", ringtone.toString());
    }

    /** V9, V10: share offers the wav in a chooser; more apps opens the market search. */
    @Test
    public void shareAndMoreAppsSendTheirIntents() throws Exception {
        PlayActivity play = player();
        play.findViewById(R.id.share_img).performClick();
        Intent chooser = shadowOf(play).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the SEND intent as its extra, which offers the unsaved output file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/wav", send.getType());
        assertEquals(Uri.fromFile(out), send.getParcelableExtra(Intent.EXTRA_STREAM));

        play.findViewById(R.id.moreapps_img).performClick();
        Intent market = shadowOf(play).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://search?q=pub:\"Example Studio\"", market.getDataString());
    }

    /** V11: the interstitial stand-in answers with an error, and the AppLovin stand-in is shown. */
    @Test
    public void menuAdFallsBackToAppLovin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears earlier logs so that only this call's entries are counted.
        ShadowLog.reset();
        MenuAd.showFBInterstitial(main, main);
        // Right after the call nothing is logged under the fallback's tag; the error answer and
        // the fallback come only once posted work runs.
        assertTrue(ShadowLog.getLogsForTag("AppLovinInterstitialAd").isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowLog.getLogsForTag("AppLovinInterstitialAd").size());
    }
}
