/*
 * Robolectric tests for the feedback, recommended-apps and about screens, checking what each
 * shows, toasts, starts or sends to the stub server. Each test builds its activity with setup(),
 * which runs it through create, start and resume, and then acts on its views. Where the screen's
 * work finishes on another thread, the test waits with TestSupport.idleUntil before it checks
 * toasts, started intents or the requests the stub server has recorded. setUp puts a newly started
 * stub into the server field before every test.
 */
package com.zenrarel.travelcamera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrarel.travelcamera.R;
import com.zenrarel.travelcamera.TestSupport;
import com.zenrarel.travelcamera.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Feedback, recommended apps and about. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private StubServer server;

    @Before
    public void setUp() {
        // The running stub is stopped before start() so that the instance kept in server is the
        // one started for this test, and the recorded lists the assertions read belong to it.
        StubServer.stop();
        server = StubServer.start();
    }


    /**
     * Reads the current text of the TextView with the given id under parent. It throws
     * ClassCastException if that view is not a TextView, and NullPointerException if no view has
     * the id.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void feedbackNeedsContactAndContentThenReachesServer() throws Exception {
        final FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        View submit = f.findViewById(R.id.feedback_submit);
        // With both fields empty, the contact check must run first, because its toast is expected
        // as the latest one.
        submit.performClick();
        assertEquals("联系方式不能为空！", ShadowToast.getTextOfLatestToast());
        ((EditText) f.findViewById(R.id.feedback_contact)).setText("dan@mail.example");
        submit.performClick();
        assertEquals("反馈内容不能为空！", ShadowToast.getTextOfLatestToast());
        // Both rejected submissions must have stopped before any request went out, so the stub has
        // recorded nothing yet.
        assertTrue(server.feedbacks.isEmpty());
        ((EditText) f.findViewById(R.id.feedback_content)).setText("很好用");
        submit.performClick();
        // Submission is asynchronous, so the test polls until the screen finishes itself and only
        // then reads the success toast and the recorded request.
        TestSupport.idleUntil("the screen to close", f::isFinishing);
        assertEquals("提交成功！", ShadowToast.getTextOfLatestToast());
        Map<String, String> sent = server.feedbacks.get(0);
        assertEquals("dan@mail.example", sent.get("email"));
        assertEquals("很好用", sent.get("content"));
        // The screen adds the appid field itself; the user never types it, and the test checks
        // that fixed value.
        assertEquals("1008", sent.get("appid"));
    }

    @Test
    public void recommendedAppsShowServerRowsAndOpenTheirLinks() throws Exception {
        BestAppsActivity b = Robolectric.buildActivity(BestAppsActivity.class).setup().get();
        final ListAdapter adapter = ((ListView) b.findViewById(android.R.id.list)).getAdapter();
        // The rows arrive asynchronously, so the test waits until the adapter holds as many rows
        // as the stub serves. The loop below then pairs row i with stub entry i, so the order must
        // match.
        TestSupport.idleUntil("the apps", () -> adapter.getCount() == server.apps.size());
        View row = null;
        for (int i = 0; i < server.apps.size(); i++) {
            Map<?, ?> app = (Map<?, ?>) server.apps.get(i);
            // Passing the previous row back in as convertView checks that a recycled row gets its
            // title, description and download target replaced and does not keep the earlier app's
            // values.
            row = adapter.getView(i, row, null);
            assertEquals(app.get("name"), text(row, R.id.list_item_app_title));
            assertEquals(app.get("desc"), text(row, R.id.list_item_app_desc));
            row.findViewById(R.id.list_item_app_download).performClick();
            // getNextStartedActivity consumes the started intent, so each pass reads only the
            // intent started by its own click, and the data must be that row's download_url.
            assertEquals(app.get("download_url"), shadowOf(b).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        PackageInfo pi = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
        String shown = text(a.getWindow().getDecorView(), R.id.about_version);
        // The shown text doubles as the failure message. The label only has to contain both
        // versionName and versionCode somewhere, in any format.
        assertTrue(shown, shown.contains(pi.versionName) && shown.contains(String.valueOf(pi.versionCode)));
    }
}
