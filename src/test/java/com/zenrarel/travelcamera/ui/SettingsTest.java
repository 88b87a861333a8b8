/*
 * Robolectric tests for the settings screen: the only-Wi-Fi switch, the update check, the rows
 * that open other screens, and the QQ and Weibo bindings. Each test opens screens with open() and
 * clicks their views, then checks the default shared preferences, started intents, toasts and the
 * rows ApiHelper stores for each binding. Icons are compared by the resource id their drawable was
 * created from. A second screen is opened to check that a state was stored and not only set on the
 * first screen's view. openChecked waits for the update check's asynchronous answer before
 * returning.
 */
package com.zenrarel.travelcamera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.zenrarel.travelcamera.R;
import com.zenrarel.travelcamera.TestSupport;
import com.zenrarel.travelcamera.api.ApiFactory;
import com.zenrarel.travelcamera.api.ApiHelper;
import com.zenrarel.travelcamera.api.ApiStore;
import com.zenrarel.travelcamera.api.ApiType;
import com.zenrarel.travelcamera.api.WeiBoApi;
import com.zenrarel.travelcamera.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings screen: only-Wi-Fi, the update check, the rows' screens, QQ and Weibo binding. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private StubServer server;

    @Before
    public void setUp() {
        // The running stub is stopped before start(), so server refers to the stub started for
        // this test, and its version fields can be changed per test.
        StubServer.stop();
        server = StubServer.start();
    }


    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static int shown(SettingsActivity s, int id) {
        // Gives the drawable resource id currently shown by the ImageView with the given id. It
        // throws if the view has no drawable.
        return shadowOf(((ImageView) s.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Opens the screen and waits for its update check's answer. */
    private static SettingsActivity openChecked() throws Exception {
        final SettingsActivity s = open();
        TestSupport.idleUntil("the update check",
                () -> ((ImageView) s.findViewById(R.id.version_update_status)).getDrawable() != null);
        return s;
    }

    @Test
    public void onlyWifiFlipsItsPreferenceAndIcon() {
        SettingsActivity s = open();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s);
        s.findViewById(R.id.only_wifi).performClick();
        // Each getBoolean default is the opposite of the value expected, so the assertion fails if
        // the click wrote nothing.
        assertFalse(prefs.getBoolean("only_wifi", true));
        assertEquals(R.drawable.ic_sign_out, shown(s, R.id.only_wifi));
        // A newly opened screen must read the stored value and show the same icon.
        assertEquals(R.drawable.ic_sign_out, shown(open(), R.id.only_wifi));
        s.findViewById(R.id.only_wifi).performClick();
        assertTrue(prefs.getBoolean("only_wifi", false));
        assertEquals(R.drawable.ic_sign_in, shown(s, R.id.only_wifi));
    }

    @Test
    public void updateCheckOffersOnlyANewerVersion() throws Exception {
        SettingsActivity s = openChecked();
        // The stub's latest version is newer by default, so the screen shows the update icon and
        // the click opens the stub's download URL.
        assertEquals(R.drawable.ic_check_update, shown(s, R.id.version_update_status));
        s.findViewById(R.id.settings_check_update).performClick();
        Intent it = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals(server.latestUrl, it.getDataString());

        // With the latest version equal to the installed versionCode, the check finds nothing
        // newer.
        server.latestVersion = s.getPackageManager().getPackageInfo(s.getPackageName(), 0).versionCode;
        s = openChecked();
        // An intrinsic width of zero or less means the status view holds an empty drawable instead
        // of the update icon.
        assertTrue(((ImageView) s.findViewById(R.id.version_update_status)).getDrawable().getIntrinsicWidth() <= 0);
        s.findViewById(R.id.settings_check_update).performClick();
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    @Test
    public void rowsOpenTheirScreens() {
        SettingsActivity s = open();
        // rows and screens are parallel arrays, so each row at index i must start the screen at
        // the same index.
        int[] rows = {R.id.settings_about, R.id.settings_feedback, R.id.settings_best_app};
        Class<?>[] screens = {AboutActivity.class, FeedbackActivity.class, BestAppsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            s.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        }
        s.findViewById(R.id.settings_review).performClick();
        // The review row opens the store's details URI for the app's package.
        assertEquals("market://details?id=com.zenrarel.travelcamera", shadowOf(s).getNextStartedActivity().getDataString());
    }

    @Test
    public void qqAndWeiboBindAndUnbind() {
        SettingsActivity s = open();
        ApiHelper db = new ApiHelper(s);
        int[] views = {R.id.api_qzone, R.id.api_weibo};
        ApiType[] types = {ApiType.QQ, ApiType.WEIBO};
        for (int i = 0; i < 2; i++) {
            s.findViewById(views[i]).performClick();
            // The binding completes through the main looper, so the test idles it before reading
            // the stored row.
            shadowOf(Looper.getMainLooper()).idle();
            ApiStore row = db.getApiStore(types[i]);
            assertNotNull(row.getApiId());
            assertNotNull(row.getAccessToken());
            assertEquals("认证成功", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.ic_sign_in, shown(s, views[i]));
            // A newly opened screen must show the binding as well, which shows it was stored.
            assertEquals(R.drawable.ic_sign_in, shown(open(), views[i]));

            s.findViewById(views[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The second click unbinds, which removes the stored row, so getApiStore returns null.
            assertNull(db.getApiStore(types[i]));
            assertEquals(R.drawable.ic_sign_out, shown(s, views[i]));
        }
    }

    @Test
    public void aSignInPastItsLifetimeIsSignedOut() {
        SettingsActivity s = open();
        ApiHelper db = new ApiHelper(s);
        for (ApiType type : new ApiType[] {ApiType.QQ, ApiType.WEIBO}) {
            ApiFactory.createApi(type, s).signIn();
            ApiStore row = db.getApiStore(type);
            assertNotNull(row.getExpiresTime());
            // The expiry is rewritten as epoch milliseconds one second ago and then stored back.
            row.setExpiresTime(String.valueOf(System.currentTimeMillis() - 1000));
            db.setApiStore(row);
            // An expired binding counts as signed out even though its row is still stored.
            assertFalse(ApiFactory.createApi(type, s).isSignIn());
        }
        // Newly opened screens show both bindings as signed out once they have expired.
        assertEquals(R.drawable.ic_sign_out, shown(open(), R.id.api_qzone));
        assertEquals(R.drawable.ic_sign_out, shown(open(), R.id.api_weibo));
    }

    @Test
    public void weiboSignsInThroughSingleSignOn() {
        WeiBoApi weibo = (WeiBoApi) ApiFactory.createApi(ApiType.WEIBO, open());
        // Signing in to Weibo must create a single-sign-on handler and leave the binding signed
        // in.
        weibo.signIn();
        assertNotNull(weibo.getSsoHandler());
        assertTrue(weibo.isSignIn());
    }
}
