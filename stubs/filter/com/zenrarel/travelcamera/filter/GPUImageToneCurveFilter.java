// Stand-in for the GL renderer's tone curve filter: reads a Photoshop curves file and applies it on the CPU.
package com.zenrarel.travelcamera.filter;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Each channel goes through its own curve, then through the all-channels curve; alpha stays.
 * With no curve loaded nothing changes.
 */
public class GPUImageToneCurveFilter {

    private static final String TAG = "GPUImageToneCurveFilter";
    /** 256-step tables for all channels, red, green and blue; a missing one changes nothing. */
    private final int[][] mCurves = new int[4][];

    /**
     * Reads a .acv file: 16-bit big-endian numbers, the version, the curve count, then per curve a
     * point count and that many (output, input) pairs in rising input order. The first curve is for
     * all channels, then red, green, blue; any further curve is not read.
     */
    public void setFromCurveFileInputStream(InputStream input) {
        try {
            DataInputStream in = new DataInputStream(input);
            in.readShort();
            int count = Math.min(in.readShort(), mCurves.length);
            for (int c = 0; c < count; c++) {
                int n = in.readShort();
                int[] inputs = new int[n];
                int[] outputs = new int[n];
                for (int i = 0; i < n; i++) {
                    outputs[i] = in.readShort();
                    inputs[i] = in.readShort();
                }
                mCurves[c] = table(inputs, outputs);
            }
            input.close();
        } catch (IOException e) {
            Log.w(TAG, "curve file", e);
        }
    }

    /**
     * Between two points the output is interpolated linearly and rounded to the nearest step (halves
     * up); below the first point and above the last it stays at that point's output.
     */
    private static int[] table(int[] inputs, int[] outputs) {
        int[] table = new int[256];
        int last = inputs.length - 1;
        for (int x = 0; x < 256; x++) {
            int i = 0;
            while (i < last && x >= inputs[i + 1]) {
                i++;
            }
            if (i == last || x <= inputs[i]) {
                table[x] = outputs[i];
            } else {
                table[x] = (int) Math.round(outputs[i] + (double) (outputs[i + 1] - outputs[i])
                        * (x - inputs[i]) / (inputs[i + 1] - inputs[i]));
            }
        }
        return table;
    }

    /** Maps ARGB pixels in place. */
    void apply(int[] pixels) {
        int[][] channel = new int[3][256];
        for (int c = 0; c < 3; c++) {
            for (int v = 0; v < 256; v++) {
                int out = mCurves[c + 1] == null ? v : mCurves[c + 1][v];
                channel[c][v] = mCurves[0] == null ? out : mCurves[0][out];
            }
        }
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = (p & 0xff000000) | channel[0][(p >> 16) & 0xff] << 16
                    | channel[1][(p >> 8) & 0xff] << 8 | channel[2][p & 0xff];
        }
    }
}
