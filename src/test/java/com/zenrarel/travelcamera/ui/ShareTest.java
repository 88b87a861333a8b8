/*
 * Robolectric tests of the share screen and its editor. Each test opens ShareActivity with a
 * picture path through share(), presses its buttons through tap(), and then reads the intents that
 * the activity started from its shadow. Taking an intent with getNextStartedActivity removes it,
 * so the order of the reads matters. The editor tests start ShareEditActivity from such an intent,
 * or from one built by hand, and check the toast that its R.id.bar_ok gives and whether the editor
 * finishes.
 */
package com.zenrarel.travelcamera.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zenrarel.travelcamera.Config;
import com.zenrarel.travelcamera.R;
import com.zenrarel.travelcamera.api.Api;
import com.zenrarel.travelcamera.api.ApiFactory;
import com.zenrarel.travelcamera.api.ApiHelper;
import com.zenrarel.travelcamera.api.ApiType;
import com.zenrarel.travelcamera.api.OnShareListener;
import com.zenrarel.travelcamera.api.Part;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * setup() takes the activity through create, start and resume, so its buttons are ready to
     * click. The picture path goes in the extra "name".
     */
    private static ShareActivity share(String path) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putExtra("name", path);
        return Robolectric.buildActivity(ShareActivity.class, it).setup().get();
    }

    /** Taps the view; gives the latest toast, or null when none was shown. */
    private static String tap(Activity a, int id) {
        // The toast count is compared before and after the click because getTextOfLatestToast
        // would still return a toast from an earlier tap.
        int toasts = ShadowToast.shownToastCount();
        a.findViewById(id).performClick();
        // Idling the main looper runs the work that the click posted, so any toast or started
        // activity exists before the check.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : null;
    }

    @Test
    public void wechatMomentsAndQzoneToastUntilInstalledThenGetThePicture() {
        String path = Config.SAVE_DIRECTORY + "XBD_2014-01-09_11-12-13-00.jpg";
        ShareActivity a = share(path);
        // ids and screens are matched by index, and missing records the first toast of each
        // button. The entries in screens are flattened component names; the leading dot makes the
        // class relative to the package.
        int[] ids = {R.id.api_weixin, R.id.api_weixin_circle, R.id.api_qzone};
        String[] screens = {"com.tencent.mm/.ui.tools.ShareImgUI", "com.tencent.mm/.ui.tools.ShareToTimeLineUI",
                "com.qzone/.ui.operation.QZonePublishMoodActivity"};
        String[] missing = new String[3];
        // With neither package installed, each button must show a toast and start nothing.
        for (int i = 0; i < 3; i++) {
            missing[i] = tap(a, ids[i]);
            assertTrue(missing[i] != null && shadowOf(a).getNextStartedActivity() == null);
        }
        // The first two buttons must give the same text and the third a different one.
        assertEquals(missing[0], missing[1]);
        assertNotEquals(missing[0], missing[2]);
        // A PackageInfo with only a package name installs the package with no activities, so an
        // explicit intent to the share screen still finds nothing.
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        for (String name : new String[] {"com.tencent.mm", "com.qzone"}) {
            PackageInfo p = new PackageInfo();
            p.packageName = name;
            pm.installPackage(p);
        }
        // installed, but without the share screen: another toast
        for (int i = 0; i < 3; i++) {
            String old = tap(a, ids[i]);
            assertTrue(old != null && !old.equals(missing[i]) && shadowOf(a).getNextStartedActivity() == null);
        }
        for (int i = 0; i < 3; i++) {
            ComponentName screen = ComponentName.unflattenFromString(screens[i]);
            pm.addActivityIfNotPresent(screen);
            assertNull(tap(a, ids[i]));
            Intent sent = shadowOf(a).getNextStartedActivity();
            assertEquals(screen, sent.getComponent());
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("image/*", sent.getType());
            assertEquals(Uri.fromFile(new File(path)), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void weiboSignsInOnceAndTheEditScreenUploadsAndCloses() throws Exception {
        // The picture comes from FootPrintTest.photo, so the upload later has a file to read.
        String path = FootPrintTest.photo("2014-01-09_11-12-13-00", 11, true).photoPath;
        ShareActivity a = share(path);
        ApiHelper apis = new ApiHelper(a);
        // The first tap signs in and toasts oauthor_success. The stored token is read straight
        // after, so a second sign-in would show up as a different token.
        assertEquals(a.getString(R.string.oauthor_success), tap(a, R.id.api_weibo));
        String token = apis.getApiStore(ApiType.WEIBO).getAccessToken();
        // The editor intent is taken now because the second tap would add another intent to the
        // queue.
        Intent edit = shadowOf(a).getNextStartedActivity();
        // signed in: straight to the editor, no second sign-in
        assertNull(tap(a, R.id.api_weibo));
        assertEquals(token, apis.getApiStore(ApiType.WEIBO).getAccessToken());
        // The intent from the signed-in tap and the one from the already-signed-in tap must carry
        // the same api type and path.
        for (Intent it : new Intent[] {edit, shadowOf(a).getNextStartedActivity()}) {
            assertEquals(ShareEditActivity.class.getName(), it.getComponent().getClassName());
            assertEquals(ApiType.WEIBO.toString(), it.getStringExtra(ShareEditActivity.API_TYPE));
            assertEquals(path, it.getStringExtra(ShareActivity.IMAGE_PATH));
        }
        // a picture that can't be read fails and can be tried again
        Intent lost = new Intent(edit).putExtra(ShareActivity.IMAGE_PATH, path + ".lost");
        ShareEditActivity e = Robolectric.buildActivity(ShareEditActivity.class, lost).setup().get();
        // Two rounds show that a failure leaves the editor open, with android.R.id.empty invisible
        // again, and that the next try behaves the same.
        for (int i = 0; i < 2; i++) {
            assertEquals(e.getString(R.string.share_failure), tap(e, R.id.bar_ok));
            assertFalse(e.isFinishing());
            assertEquals(View.INVISIBLE, e.findViewById(android.R.id.empty).getVisibility());
        }
        e = Robolectric.buildActivity(ShareEditActivity.class, edit).setup().get();
        ((EditText) e.findViewById(R.id.picture_desc)).setText("Hello");
        assertEquals(e.getString(R.string.share_success), tap(e, R.id.bar_ok));
        assertTrue(e.isFinishing());
    }

    @Test
    public void qqEditScreenUploadsAndNoShareAfterSignOut() throws Exception {
        String path = FootPrintTest.photo("2014-01-09_11-12-13-00", 11, true).photoPath;
        ShareActivity a = share(path);
        // Signing in through the Api itself skips the ShareActivity tap; the intent below carries
        // the same two extras that the tap would add.
        ApiFactory.createApi(ApiType.QQ, a).signIn();
        Intent edit = new Intent(a, ShareEditActivity.class).putExtra(ShareActivity.IMAGE_PATH, path)
                .putExtra(ShareEditActivity.API_TYPE, ApiType.QQ.toString());
        ShareEditActivity e = Robolectric.buildActivity(ShareEditActivity.class, edit).setup().get();
        assertEquals(e.getString(R.string.share_success), tap(e, R.id.bar_ok));
        assertTrue(e.isFinishing());
        // signed out on the same instance: the share fails instead of posting the old token
        final String[] result = new String[2];
        for (ApiType type : new ApiType[] {ApiType.QQ, ApiType.WEIBO}) {
            Api api = ApiFactory.createApi(type, a);
            api.signIn();
            api.signOut();
            api.setShareListener(new OnShareListener() {
                public void onComplete() {
                    result[type.ordinal()] = "posted";
                }

                public void onError(Exception e) {
                    result[type.ordinal()] = "failed";
                }
            });
            Part part = new Part();
            part.setContent("Hello");
            part.setFilePath(path);
            // No looper idling follows, so the check after the loop only passes if sharePart
            // answers its listener before it returns.
            api.sharePart(part);
        }
        assertArrayEquals(new String[] {"failed", "failed"}, result);
    }

    @Test
    public void showPictureOpensTheFootprintAndRetakeCloses() {
        ShareActivity a = share(Config.SAVE_DIRECTORY + "XBD_1.jpg");
        tap(a, R.id.show_picture);
        // show_picture must open FootPrintActivity and also finish the share screen.
        assertEquals(FootPrintActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // A new activity is built because the first one is already finishing.
        a = share(Config.SAVE_DIRECTORY + "XBD_1.jpg");
        tap(a, R.id.retake_picture);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }
}
