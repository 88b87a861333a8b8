package com.zenrarel.travelcamera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.zenrarel.travelcamera.R;
import com.zenrarel.travelcamera.TestSupport;
import com.zenrarel.travelcamera.data.Watermark;
import com.zenrarel.travelcamera.db.ClientDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    /**
     * Starts the splash; returns the camera intent it sends after a second. (The first activity of
     * a run takes seconds to build, so the wait is checked on the second start only.)
     */
    private static Intent splash(boolean firstStart) throws Exception {
        long start = System.currentTimeMillis();
        final WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(firstStart, w.findViewById(R.id.initing).getVisibility() == View.VISIBLE);
        if (!firstStart) {
            assertNull(shadowOf(w).peekNextStartedActivity());
        }
        TestSupport.idleUntil("the camera screen", () -> shadowOf(w).peekNextStartedActivity() != null);
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertTrue(w.isFinishing());
        return shadowOf(w).getNextStartedActivity();
    }

    /** Row ids of the templates of categories 1 to 6; each category has at least one. */
    private static List<Long> templateIds() {
        List<Long> ids = new ArrayList<Long>();
        for (int c = 1; c <= 6; c++) {
            List<Watermark> list = Watermark.queryShowWatermark("" + c,
                    new ClientDBHelper(RuntimeEnvironment.getApplication()));
            assertFalse("category " + c, list.isEmpty());
            for (Watermark w : list) {
                assertFalse(w.items.isEmpty());
                ids.add(w.id);
            }
        }
        return ids;
    }

    @Test
    public void firstStartLoadsTemplatesOnceAndOpensCamera() throws Exception {
        Intent camera = splash(true);
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        List<Long> ids = templateIds();
        // A second start does not load again: a reload would replace the rows under new ids.
        assertEquals(CameraActivity.class.getName(), splash(false).getComponent().getClassName());
        assertEquals(ids, templateIds());
    }

    /** True when the first start's progress text stops coming (the main looper stays paused). */
    private static boolean progressStopped(WelcomeActivity w) throws Exception {
        Thread.sleep(400);
        w.handler.removeMessages(2);
        Thread.sleep(400);
        return !w.handler.hasMessages(2);
    }

    @Test
    public void firstStartProgressStopsWhenTheSplashIsDone() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        for (int destroy = 0; destroy < 2; destroy++) {
            prefs.edit().putBoolean("firstStart", true).commit();
            ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
            if (destroy == 0) {
                c.get().finish();
            } else {
                c.pause().stop().destroy();
            }
            assertTrue(progressStopped(c.get()));
            TestSupport.idleUntil("the templates", () -> !prefs.getBoolean("firstStart", true));
        }
    }
}
