package com.zenrofen.jl;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RecorderJobsTest {

    /** J1: the welcome dialog on the first run only; later runs hide the intro text. */
    @Test
    public void firstRunWelcomesThenHidesIntro() {
        ActivityController<RobotVoiceActivity> first = Robolectric.buildActivity(RobotVoiceActivity.class).setup();
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        assertEquals(View.VISIBLE, first.get().findViewById(R.id.intro_text).getVisibility());
        first.pause().stop().destroy();

        ShadowDialog.reset();
        RobotVoiceActivity later = Robolectric.buildActivity(RobotVoiceActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.INVISIBLE, later.findViewById(R.id.intro_text).getVisibility());
    }
}
