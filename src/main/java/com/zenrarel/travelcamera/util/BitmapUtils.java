/*
 * Turns camera bitmaps into saved JPEG files and prepares them by rotating, downsampling,
 * rescaling with a JPEG round trip, and stamping a watermark at fractional positions of the target
 * frame. Saving writes the bytes to a file and then inserts a MediaStore images row that describes
 * it. Several methods recycle the bitmap they receive and return a different one, so callers must
 * keep only the returned reference. Orientation 1 is the only value that triggers rotation, both
 * when saving and when placing a watermark.
 */
package com.zenrarel.travelcamera.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.zenrarel.travelcamera.Config;
import com.zenrarel.travelcamera.data.Watermark;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BitmapUtils {
	/**
	 * Encodes at JPEG quality 80 in memory and delegates to the byte[] overload. The returned name
	 * is dropped and any exception is swallowed, so a failed save gives the caller no signal.
	 */
	public static void savePictureToDisk(Context context, int provinceCode, Bitmap bitmap, String datetime) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			savePictureToDisk(context, provinceCode, bos.toByteArray(), datetime);
		} catch (Exception e) {}
	}
	
	/**
	 * The name is "XBD_" plus datetime (or the current time as yyyy-MM-dd_HH-mm-ss-SS), then
	 * "_<provinceCode>" only for codes above 0, then ".jpg". Code 11 gives
	 * "XBD_<datetime>_11.jpg". Returns that name, or "" if the file already exists or could not
	 * be written.
	 */
	public static String savePictureToDisk(Context context, int provinceCode, byte[] data, String datetime) {
		Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Date currentDate = new Date();
		String saveName = "XBD_";
		if (datetime != null) {
			saveName += datetime;
		} else {
			saveName += new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SS").format(currentDate);
		}
		if (provinceCode > 0) {
			saveName += "_" + provinceCode + ".jpg";
		} else {
			saveName += ".jpg";
		}
		BufferedOutputStream bos = null;
		try {
			File dir = new File(Config.SAVE_DIRECTORY);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(Config.SAVE_DIRECTORY, saveName);
			if (file.exists()) {
				// an existing file is neither overwritten nor registered
				return "";
			} else {
				if (file.createNewFile()) {
					OutputStream fos = new FileOutputStream(file);
					bos = new BufferedOutputStream(fos);
					bos.write(data);
				}
			}
	    } catch (IOException e) {
	        // Nothing is registered for a file that was not written, and "" is returned.
	        e.printStackTrace();
	        return "";
	    } finally {
	    	if (bos != null) {
	    		try {
	    			bos.close();
	    		} catch (IOException ioe) {}
	       }
	    }
		ContentValues values = new ContentValues(7);
	    values.put(MediaStore.Images.Media.TITLE, saveName);
	    values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, saveName);
	    values.put(MediaStore.Images.Media.DATE_TAKEN, currentDate.getTime());
	    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	    // File(dir, name) adds a separator but this path is a plain concatenation, so the two
	    // paths agree only when SAVE_DIRECTORY ends with a separator.
	    values.put(MediaStore.Images.ImageColumns.DATA, Config.SAVE_DIRECTORY + saveName);
	    try {
	    	// A failed insert is ignored; the file stays on disk and its name is still returned.
	    	context.getContentResolver().insert(IMAGE_URI, values);
	    } catch (Exception e) {}
	    return saveName;
	}
	
	/**
	 * Orientation 1 rotates by 90°. Writes JPEG quality 100 to the one fixed file "temp.t" at the
	 * storage root, replacing the previous one on each call, and returns null if it could not be
	 * written. The passed bitmap is recycled either here or inside rotateBitmap, so callers must
	 * not use it afterwards.
	 */
	public static Uri savePictureToDisk(Context context, Bitmap bitmap, int oritentation) {
		if (oritentation == 1) {
			bitmap = rotateBitmap(bitmap, 90);
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bo);
		byte[] data = bo.toByteArray();
		Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String saveDir = Environment.getExternalStorageDirectory() + "/";
		String saveName = "temp.t";
		BufferedOutputStream bos = null;
		try {
			File file = new File(saveDir, saveName);
			// The previous temp file is deleted first because createNewFile returns false for an
			// existing file, and the write would then be skipped.
			if (file.exists()) {
				file.delete();
			}
			if (file.createNewFile()) {
				OutputStream fos = new FileOutputStream(file);
				bos = new BufferedOutputStream(fos);
				bos.write(data);
			}
	    } catch (IOException e) {
	        e.printStackTrace();
	        return null;
	    } finally {
			// Runs both after a successful write and after an IOException, so the passed bitmap or
			// its rotated copy is recycled either way.
			if (bitmap != null) {
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
					System.gc();
				}
			}
	    	if (bo != null) {
	    		try {
	    			bo.close();
	    		} catch (IOException ioe) {}
	    	}
	    	if (bos != null) {
	    		try {
	    			bos.close();
	    		} catch (IOException ioe) {}
	       }
	    }
	    ContentValues values = new ContentValues(7);
	    values.put(MediaStore.Images.Media.TITLE, saveName);
	    values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, saveName);
	    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
	    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	    values.put(MediaStore.Images.ImageColumns.DATA, saveDir + saveName);
	    // Unlike the byte[] overload, this insert is not guarded, so a resolver exception reaches
	    // the caller. Otherwise the Uri of the new row is returned.
	    return context.getContentResolver().insert(IMAGE_URI, values);
	}
	
	/**
	 * Rotates about the bitmap centre with filtering and recycles the input when a new bitmap is
	 * produced. A zero angle, a null input or an OutOfMemoryError returns the input unchanged.
	 */
	public static Bitmap rotateBitmap(Bitmap b, int degrees) {
		if (degrees != 0 && b != null) {
			Matrix m = new Matrix();
			if (degrees != 0) {
				m.postRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
			}
			try {
				Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
				if (b != rotated) {
					b.recycle();
					b = rotated;
				}
				System.gc();
			} catch (OutOfMemoryError ex) {}
		}
		return b;
	}
	
	/**
	 * Expects options filled by a bounds-only decode. Starts from the smaller of the rounded
	 * height and width ratios, then raises it until the pixel count is at most twice the requested
	 * count. Example: width 3000 and height 2000 against 1000x1000 give ratios 2 and 3, so 2;
	 * 6,000,000 / 4 = 1,500,000 fits the 2,000,000 cap, so 2 is returned. Images already within
	 * both limits get 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    if (height > reqHeight || width > reqWidth) {
	        final int heightRatio = Math.round((float) height / (float) reqHeight);
	        final int widthRatio = Math.round((float) width / (float) reqWidth);
	        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	        final float totalPixels = width * height;
	        final float totalReqPixelsCap = reqWidth * reqHeight * 2;
	        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
	            inSampleSize++;
	        }
	    }
	    return inSampleSize;
	}
	
	/**
	 * A landscape source swaps the target sizes, so 4000x3000 with cWidth 720 and cHeight 1280
	 * becomes 1280x720. The scaled copy is JPEG-encoded at the given quality and decoded back, so
	 * the result carries the compression loss. A null decode yields null, and an OutOfMemoryError
	 * returns whatever b holds at that point.
	 */
	public static Bitmap compressBitmap(Bitmap b, int quality, int cWidth, int cHeight) {
		int oWidth = b.getWidth();
		int oHeight = b.getHeight();
		int dstWidth = (oWidth > oHeight) ? cHeight : cWidth ;
		int dstHeight = (oWidth > oHeight) ? cWidth : cHeight ;
		try {
			b = Bitmap.createScaledBitmap(b, dstWidth, dstHeight, false);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			b.compress(Bitmap.CompressFormat.JPEG, quality, bos);
			Bitmap decoded = BitmapFactory.decodeStream(new ByteArrayInputStream(bos.toByteArray()), null, null);
			if (b != decoded) {
				b.recycle();
				b = decoded;
			}
			System.gc();
		} catch (OutOfMemoryError ex) {}
		return b;
	}
	
	/**
	 * Draws onto originalBitmap in place and returns it, so that bitmap must be mutable;
	 * watermarkBitmap is recycled afterwards. A null watermark returns the original untouched.
	 */
	public static Bitmap drawWatermark(Bitmap originalBitmap, Bitmap watermarkBitmap, int orientation, Watermark watermark) {
		if (watermarkBitmap != null) {
			Canvas canvas = new Canvas(originalBitmap);
            int left = 0;
            int top = 0;
			if (orientation == 1) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                Bitmap unrotated = watermarkBitmap;
                watermarkBitmap = Bitmap.createBitmap(watermarkBitmap, 0, 0, watermarkBitmap.getWidth(),
                		watermarkBitmap.getHeight(), matrix, true);
                unrotated.recycle();
				// For orientation 1, the rotated mark's right edge sits at (1 - topH) of the
				// target width and its top at leftH of the target height. With a 1000-wide target,
				// topH 0.1 and a 200-wide mark, left is 700.
				left = (int) (Config.TARGET_BITMAP_WIDTH * (1.0 - watermark.topH)) - watermarkBitmap.getWidth();
				top = (int) (Config.TARGET_BITMAP_HEIGHT * watermark.leftH);
			} else {
				left = (int) (Config.TARGET_BITMAP_WIDTH * watermark.leftV);
				top = (int) (Config.TARGET_BITMAP_HEIGHT * watermark.topV);
			}
			canvas.drawBitmap(watermarkBitmap, left, top,  new Paint());
			watermarkBitmap.recycle();
			System.gc();
		}
		return originalBitmap;
	}
}
