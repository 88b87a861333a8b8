/*
 * Checks GPUImageToneCurveFilter on three fixed colours: an empty filter leaves them unchanged, a
 * hand-built curve file gives exactly predicted colours, and each of the nine bundled curve files
 * gives its own result. Colours go in as a one-row bitmap, one colour per column, through a
 * GPUImageRenderer drawing into a PixelBuffer of the same size, and come back by column. curves()
 * writes an .acv byte stream so the filter's stream parser is exercised, not just its curve
 * setters.
 */
package com.zenrarel.travelcamera.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.zenrarel.travelcamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Tone curves read from .acv files and applied the way CameraActivity saves a filtered photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToneCurveTest {

    /** Renders the pixels through the filter as the save does: a renderer in a PixelBuffer. */
    private static int[] render(GPUImageToneCurveFilter filter, int... colors) {
        // Width is the colour count and height 1, so colour i is column i of the input.
        Bitmap in = Bitmap.createBitmap(colors, colors.length, 1, Bitmap.Config.ARGB_8888);
        GPUImageRenderer renderer = new GPUImageRenderer(filter);
        // Same size as the input, so column i of the output can be compared with colour i.
        PixelBuffer buffer = new PixelBuffer(colors.length, 1);
        buffer.setRenderer(renderer);
        renderer.setImageBitmap(in, false);
        Bitmap out = buffer.getBitmap();
        assertTrue(out.isMutable());
        int[] pixels = new int[colors.length];
        out.getPixels(pixels, 0, colors.length, 0, 0, colors.length, 1);
        renderer.deleteImage();
        buffer.destroy();
        return pixels;
    }

    /** An .acv file: version, curve count, then per curve its (output, input) pairs. */
    private static GPUImageToneCurveFilter curves(int[]... curves) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // DataOutputStream writes each value as a big-endian 16-bit short: version, curve count,
        // then per curve its point count (half the array) and the values.
        out.writeShort(4);
        out.writeShort(curves.length);
        for (int[] points : curves) {
            out.writeShort(points.length / 2);
            for (int v : points) {
                out.writeShort(v);
            }
        }
        GPUImageToneCurveFilter filter = new GPUImageToneCurveFilter();
        filter.setFromCurveFileInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        return filter;
    }

    @Test
    public void curveRules() throws Exception {
        // Mixed channel values inside, below and above the curve points, including 0 and 255.
        int a = Color.rgb(200, 16, 64), b = Color.rgb(0, 100, 240), c = Color.rgb(255, 160, 96);
        assertEquals("no curve changes nothing", Arrays.toString(new int[] { a, b, c }),
                Arrays.toString(render(new GPUImageToneCurveFilter(), a, b, c)));

        // All channels: (input, output) (32, 0), (96, 128), (224, 192); red: inverted; no green or blue curve.
        int[] p = render(curves(new int[] { 0, 32, 128, 96, 192, 224 }, new int[] { 255, 0, 0, 255 }), a, b, c);
        // Red goes through its own inverted curve before the shared curve: 200 becomes 55, which
        // sits 23/64 of the way from 32 to 96, so 0 + 128 * 23/64 = 46; green 16 is below the
        // first point 32 and gives 0.
        assertEquals(Color.rgb(46, 0, 64), p[0]);
        // Red 0 inverts to 255, above the last point 224, so it gives 192; blue 240 likewise gives
        // 192; green 100 gives 130.
        assertEquals(Color.rgb(192, 130, 192), p[1]);
        assertEquals(Color.rgb(0, 160, 128), p[2]);

        // The nine curves of res/raw each give their own result.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Seeded with the unchanged colours, so a size of 10 means every file changes the pixels
        // and no two files give the same result.
        Set<String> results = new HashSet<String>();
        results.add(Arrays.toString(new int[] { a, b, c }));
        for (int raw : new int[] { R.raw.bronze, R.raw.x_pro_ii, R.raw.one_nine_seven_seven, R.raw.brannan,
                R.raw.nashville, R.raw.gotham, R.raw.lord_kelvin, R.raw.hefe, R.raw.sun_kissed }) {
            GPUImageToneCurveFilter filter = new GPUImageToneCurveFilter();
            filter.setFromCurveFileInputStream(res.openRawResource(raw));
            results.add(Arrays.toString(render(filter, a, b, c)));
        }
        assertEquals(10, results.size());
    }
}
