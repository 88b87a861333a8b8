/*
 * Drives one launch of the app end to end under Robolectric with native graphics, so drawing the
 * window gives real pixels. The launcher activity is found by resolving the launcher intent, so
 * the test follows whatever the manifest declares. The camera activity is never named: it is built
 * from the intent the welcome activity started on its own. The stub server is started first and
 * stopped last, so it is up for both activities' start-up.
 */
package com.zenrarel.travelcamera;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zenrarel.travelcamera.device.MediaStoreProvider;
import com.zenrarel.travelcamera.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric hosts the app. Starts the server replacement on the proxy port, launches
 * the manifest's MAIN/LAUNCHER activity, runs the main looper until the camera screen shows and
 * writes a picture of it to target/start/camera-screen.png. Run with `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer.start();
        // Registers the test's provider under the "media" authority, so the app's MediaStore
        // queries reach it instead of failing to resolve.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // resolveActivity gives null when no activity matches, which the next assertion reports by
        // name.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        assertNotNull("no launcher activity", launcher);
        // Makes the intent explicit, as the system would deliver it to the resolved activity.
        launch.setClassName(app, launcher.activityInfo.name);
        Activity welcome = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();

        // peek leaves the intent in place, so getNextStartedActivity below still returns it; the
        // welcome screen may start the camera screen only after later looper work, which idleUntil
        // keeps running.
        TestSupport.idleUntil("the camera screen", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // Robolectric only records a started activity, so the test builds and sets up the camera
        // activity itself from the recorded intent.
        Activity camera = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Runs work the camera activity posted during setup, so the decor view is laid out before
        // it is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View root = camera.getWindow().getDecorView();
        // createBitmap throws when either size is zero, so this also fails if the window was never
        // laid out.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File("target/start/camera-screen.png");
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality argument has no effect.
        screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("camera screen: " + png.getAbsolutePath());
        StubServer.stop();
    }
}
