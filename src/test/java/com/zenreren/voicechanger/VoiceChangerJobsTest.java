package com.zenreren.voicechanger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VoiceChangerJobsTest {
    private final File data = new File(Environment.getExternalStorageDirectory(), "com.zenreren.voicechanger");
    private final File in = new File(data, IConstants.INPUT_FILE_NAME);
    private final File out = new File(data, IConstants.OUTPUT_FILE_NAME);

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61500, 0));
    }

    private void grant() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static String started(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** V1: the screen shows, asks for both permissions, and a grant makes the data folder. */
    @Test
    public void startAsksForPermissionsAndGrantMakesDataFolder() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.ad_banner_relative)).getChildCount());
        assertNotNull(ShadowToast.getLatestToast());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);

        main.findViewById(R.id.recording_img).performClick();
        assertNotSame(request, shadow.getLastRequestedPermission());
        assertEquals(IConstants.TAG_NO, main.findViewById(R.id.recording_img).getTag());

        assertFalse(data.exists());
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
        Tones.record(tone, given);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView recording = main.findViewById(R.id.recording_img);
        TextView message = main.findViewById(R.id.msg_text);

        main.findViewById(R.id.mic_img).performClick();
        assertEquals(R.drawable.recording_on, shadowOf(recording.getDrawable()).getCreatedFromResId());
        assertEquals(main.getString(R.string.recording_on), message.getText().toString());
        Tones.await(() -> given.get() == tone.length * 2);

        recording.performClick();
        assertEquals(R.drawable.recording_off, shadowOf(recording.getDrawable()).getCreatedFromResId());
        assertEquals(main.getString(R.string.recording_off), message.getText().toString());
        assertEquals(SelectActivity.class.getName(), started(main));
        Tones.await(() -> in.length() > 44 && Tones.read(in.getPath()).length == tone.length);
        assertArrayEquals(tone, Tones.read(in.getPath()), 0f);
    }
}
