/*
 * Drives the account screens through Robolectric against a stub server that each test restarts,
 * then checks what each screen toasts, whether it finishes, and what the server and the default
 * shared preferences hold afterwards. The helpers chain together: fill types into the email and
 * password fields and returns the same activity, and click presses a button and waits for the
 * loading overlay to leave the visible state. next follows the last started intent into a fully
 * set-up activity of the expected class, and register runs a whole sign-up for tests that need an
 * existing account. Signed-in state is checked by looking up the stored "token" preference in the
 * server's token map.
 */
package com.zenrarel.travelcamera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.zenrarel.travelcamera.R;
import com.zenrarel.travelcamera.TestSupport;
import com.zenrarel.travelcamera.receiver.NetworkReceiver;
import com.zenrarel.travelcamera.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Sign up, sign in, forgot password and the QQ/Weibo sign-in against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private StubServer server;

    @Before
    public void setUp() {
        // Stopping before starting means start never runs while a server from an earlier test is
        // still up; the assertions on accounts, resets and account counts expect only what the
        // current test created.
        StubServer.stop();
        server = StubServer.start();
    }


    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns the same activity so a fill can be passed straight to click; a null password leaves
     * that field alone, which the forgot-password test relies on because it sets only the email.
     */
    private static <T extends Activity> T fill(T a, String email, String password) {
        ((EditText) a.findViewById(R.id.email)).setText(email);
        if (password != null) {
            ((EditText) a.findViewById(R.id.password)).setText(password);
        }
        return a;
    }

    /** Clicks and waits until the loading overlay is gone (at once when the input was refused). */
    private static void click(final Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        // The wait ends as soon as the overlay is not VISIBLE, so input the screen refuses before
        // showing the overlay returns at once and its toast can be checked right away.
        TestSupport.idleUntil("the answer", () -> a.findViewById(android.R.id.empty).getVisibility() != View.VISIBLE);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // followed only once.
        Intent it = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), it.getComponent().getClassName());
        // The activity is built with the very intent that started it, and setup takes it through
        // create, start and resume so its views exist.
        return Robolectric.buildActivity(type, it).setup().get();
    }

    private static RegisterActivity register(String email, String password) throws Exception {
        RegisterActivity a = fill(Robolectric.buildActivity(RegisterActivity.class).setup().get(), email, password);
        click(a, R.id.sign_up);
        return a;
    }

    @Test
    public void signUpKeepsTokenAndRefusesBadInput() throws Exception {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Each row holds an email, a password and the string resource the toast must show; one
        // activity is reused for every refused row and for the final valid sign-up.
        Object[][] refused = {{"", "secret1", R.string.error_invalid_email_not_empty},
                {"ann@mail", "secret1", R.string.error_invalid_email},
                {"ann@mail.example", "12345", R.string.error_invalid_password}};
        for (Object[] r : refused) {
            click(fill(a, (String) r[0], (String) r[1]), R.id.sign_up);
            assertEquals(a.getString((Integer) r[2]), ShadowToast.getTextOfLatestToast());
        }
        click(fill(a, "ann@mail.example", "secret1"), R.id.sign_up);
        assertTrue(a.isFinishing());
        // Only the valid sign-up reached the server: exactly one account, keyed by its email.
        assertEquals(Collections.singleton("ann@mail.example"), server.accounts.keySet());
        // The token saved in preferences must map on the server to the account just created; a
        // missing token is read as the empty string.
        assertEquals("ann@mail.example", server.tokens.get(prefs().getString("token", "")).key);
        boolean synced = false;
        // Any broadcast the application sent during the test with NetworkReceiver.SYNC_ACTION
        // counts, whatever its order or number.
        for (Intent it : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            synced |= NetworkReceiver.SYNC_ACTION.equals(it.getAction());
        }
        assertTrue("no sync broadcast", synced);
    }

    @Test
    public void signInNeedsTheRightPassword() throws Exception {
        register("bob@mail.example", "secret1");
        // Clearing preferences drops the token that register saved, so AccountActivity starts
        // signed out and the later contains check sees only what this sign-in writes.
        prefs().edit().clear().commit();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.sign_in).performClick();
        LoginActivity login = next(account, LoginActivity.class);
        // The wrong password comes first: the login screen must stay open and no token may be
        // stored.
        click(fill(login, "bob@mail.example", "secret2"), R.id.sign_in);
        assertEquals("登录失败！", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing() || prefs().contains("token"));
        click(fill(login, "bob@mail.example", "secret1"), R.id.sign_in);
        // A successful sign-in finishes both the login screen and the account screen that started
        // it.
        assertTrue(login.isFinishing() && account.isFinishing());
        assertEquals("bob@mail.example", server.tokens.get(prefs().getString("token", "")).key);
    }

    @Test
    public void forgotPasswordSendsOnlyForKnownEmail() throws Exception {
        register("cid@mail.example", "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forget_password).performClick();
        ForgetActivity forget = next(login, ForgetActivity.class);
        // An email with no account gets the failure toast and leaves the screen open; the final
        // check on server.resets shows it was never recorded.
        click(fill(forget, "nobody@mail.example", null), R.id.forget);
        assertEquals("发送失败！", ShadowToast.getTextOfLatestToast());
        assertFalse(forget.isFinishing());
        click(fill(forget, "cid@mail.example", null), R.id.forget);
        assertEquals("发送成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(forget.isFinishing());
        assertEquals(Collections.singletonList("cid@mail.example"), server.resets);
    }

    @Test
    public void qqAndWeiboSignInLogInWithTheirOpenid() throws Exception {
        int[] buttons = {R.id.qq_sign_in, R.id.sina_sign_in};
        // Key patterns each provider sign-in must produce: qq followed by 32 upper-case hex
        // digits, and sina followed by 10 digits.
        String[] keys = {"qq:[0-9A-F]{32}", "sina:\\d{10}"};
        for (int i = 0; i < 2; i++) {
            StubServer.Account first = null;
            // Each provider signs in twice and must reuse one account, so two providers give
            // exactly two accounts in total.
            for (int time = 0; time < 2; time++) {
                AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
                click(a, buttons[i]);
                assertTrue(a.isFinishing());
                StubServer.Account signedIn = server.tokens.get(prefs().getString("token", ""));
                assertTrue(signedIn.key, signedIn.key.matches(keys[i]));
                if (first != null) {
                    assertEquals(first.id, signedIn.id);
                }
                first = signedIn;
            }
        }
        assertEquals(2, server.accounts.size());
    }

    /** The SDKs answer the user info on a worker thread, which then logs in. */
    @Test
    public void socialLogInFromAWorkerThread() throws Exception {
        final AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        final Throwable[] thrown = new Throwable[1];
        // attemptSignUp is called off the main thread, as the social SDK callbacks do; any
        // throwable is caught into thrown so the test can fail on it after the join instead of
        // losing it on the worker.
        Thread worker = new Thread(() -> {
            try {
                a.attemptSignUp("sina", "1234567890", "ann", 1, "http://avatar.weibo.example/180/1234567890");
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        worker.start();
        worker.join();
        assertNull(thrown[0]);
        // Finishing is polled only after the worker has returned, so the activity may finish later
        // on the main thread.
        TestSupport.idleUntil("the log-in", a::isFinishing);
        assertEquals("sina:1234567890", server.tokens.get(prefs().getString("token", "")).key);
    }
}
