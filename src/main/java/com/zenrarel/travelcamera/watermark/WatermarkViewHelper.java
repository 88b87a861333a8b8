/*
 * Renders a watermark template onto a transparent off-screen bitmap whose size comes from the
 * template's fractional width and height applied to a given display width. The constructor fixes
 * the bitmap, canvas and scale factors. drawBitmap then walks the template items in order and
 * draws icon, text, location, date/time and weather entries onto that one canvas with a shared
 * text paint, recording bounding boxes in xys for callers. Icons load from app assets; on failure
 * a Picasso download is started with this object as its target, and onBitmapLoaded clears the
 * canvas and redraws the whole template with the downloaded image.
 */
package com.zenrarel.travelcamera.watermark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zenrarel.travelcamera.Config;
import com.zenrarel.travelcamera.data.Watermark;
import com.zenrarel.travelcamera.data.WatermarkItem;
import com.zenrarel.travelcamera.data.WatermarkItemValue;
import com.zenrarel.travelcamera.util.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as Picasso's Target so a finished remote icon download calls back here and triggers a full
 * redraw.
 */
public class WatermarkViewHelper implements Target {

	private Paint mBitmapPaint;
	private TextPaint mTextPaint;
	private TextPaint mHintTextPaint;
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private int mBitmapWidth; // 水印bitmap大小
	private int mBitmapHeight;
	private Context mConext;
	private Matrix mScaleMatrix;
	private int lineMargin;
	
	private Watermark mWatermark;
	private WatermarkItemValue mLocationInfo;
	/**
	 * Row 0 holds the icon box, row 1 the union of all text boxes, row 2 the location box; each
	 * row is {left, right, top, bottom, editable}.
	 */
	private int[][] xys;
	/**
	 * Converts template font sizes to pixel text sizes in getCharSide; it equals activityWidth /
	 * 640, so 720 gives 1.125.
	 */
	private float scale;
	/**
	 * Filled once by the first instance and shared by all later ones; keys are integer text sizes
	 * 0 to 99.
	 */
	private static Map<Integer, Integer> fontWidths; // 字体宽度
	private static Map<Integer, Integer> fontHeights; // 字体高度
	private Picasso mPicasso;
	/**
	 * Ratio of the display width to Config.TARGET_BITMAP_WIDTH; it scales icons and vertical line
	 * spacing.
	 */
	private float mZoomOutScale = 1f;
	/**
	 * totalText and totalWords accumulate over the text items of one drawBitmap pass and are reset
	 * at its start.
	 */
	private String totalText = "";
	private int totalWords = 0;
	
	/**
	 * 宽度不是1200时需要缩放图标，空文字时绘制提示文字
	 */
	private boolean needScale;
	
	public WatermarkViewHelper(Context context,int activityWidth,Watermark watermark,
			WatermarkItemValue locationInfo) {
		initRequisite();
		this.mConext = context;
		this.mWatermark = watermark;
		this.mLocationInfo = locationInfo;
		// 先处理尺寸
		scale = (activityWidth + 0.0f) / 640;
		mBitmapWidth = (int) (watermark.width * activityWidth);
		mBitmapHeight = (int) (watermark.height * activityWidth *4.0/3.0);
		// 水印bitmap的大小
		mBitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_4444);
		mCanvas = new Canvas(mBitmap);
		
		// Only an exact match with the target width skips icon rescaling and the empty-text hint.
		if (activityWidth == Config.TARGET_BITMAP_WIDTH) {
			needScale = false;
		} else {
			needScale = true;
		}
		mZoomOutScale = (activityWidth + 0.0f) / Config.TARGET_BITMAP_WIDTH;
		// Spacing between stacked characters in vertical text, 10 px at the target width and
		// proportionally less or more otherwise.
		lineMargin = (int) (10f * mZoomOutScale);
	}
	/**
	 * 初始化
	 */
	private void initRequisite() {
		setBitmapPaint();
		setTextPaint();
		// Both maps are created together, so checking one is enough; measuring runs once per
		// process.
		if (fontHeights == null) { // 缓存各字号的字符宽高
			fontWidths = new HashMap<Integer, Integer>();
			fontHeights = new HashMap<Integer, Integer>();
			Rect rect = new Rect();
			for (int i = 0; i < 100; i++) {
				mTextPaint.setTextSize(i);
				// Metrics come from the bounds of one fixed full-width character, so every cell of
				// a given size is treated as that glyph's width and height.
				mTextPaint.getTextBounds("齉", 0, 1, rect);
				fontWidths.put(i, rect.width());
				fontHeights.put(i, rect.height());
			}
		}
	}

	/**
	 * 设置绘制图标用的画笔
	 */
	private void setBitmapPaint() {
		mBitmapPaint = new Paint();
		mBitmapPaint.setDither(true);
		mBitmapPaint.setFilterBitmap(true);
	}

	private void setTextPaint() {
		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTypeface(Typeface.DEFAULT);
		mTextPaint.setColor(Color.WHITE);
		
		mHintTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mHintTextPaint.setAntiAlias(true);
		mHintTextPaint.setTypeface(Typeface.DEFAULT);
		mHintTextPaint.setColor(Color.GRAY);
	}

	public Bitmap drawBitmap(Bitmap iconBitmap) {
		// A fresh xys is allocated on each call, but the canvas is not cleared here; callers must
		// call resetCanvas first, as onBitmapLoaded does.
		xys = new int[3][5];
		totalText = "";
		totalWords = 0;
		for (WatermarkItem item : mWatermark.items) {
			switch (item.type) {
			case 1: // 文字
				int[] temp = drawText(item); 
				// Keeps the smaller left and top and the larger right and bottom; a stored 0
				// counts as unset. Example: {50,200,30,60} then {40,150,80,110} gives
				// {40,200,30,110}.
				xys[1][0] = xys[1][0] < temp[0] && xys[1][0] != 0 ? xys[1][0] : temp[0];
				xys[1][1] = xys[1][1] > temp[1] ? xys[1][1] : temp[1];
				xys[1][2] = xys[1][2] < temp[2] && xys[1][2] != 0 ? xys[1][2] : temp[2];
				xys[1][3] = xys[1][3] > temp[3] ? xys[1][3] : temp[3];
				// The editable flag of the last text item wins.
				xys[1][4] = item.editable;
				break;
			case 0: // 图标
				// A bitmap passed in (from the download callback) is used for every icon item
				// instead of each item's own path.
				if (iconBitmap == null) // 为空按照value字段加载
					xys[0] = drawIcon(item.value.value, item);
				else
					xys[0] = drawIcon(iconBitmap, item);
				xys[0][4] = item.editable;
				break;

			case 2: // 位置
				xys[2] = drawLocation(mLocationInfo, item.size,
						item.value.length, item.left, item.top);
				xys[2][4] = item.editable;
				break;
			case 3: // 日期/时间
			case 4:
			case 5:
				// Item types 3 to 5 share one path, with value.value used as the date format
				// pattern; no box is recorded for them.
				drawDateTime(item.size, item.value.value, item.left, item.top);
				break;
			case 6: // 天气
				// Weather text is read from filed2 of the location info; an empty string makes
				// drawWeather skip drawing.
				drawWeather(mLocationInfo != null ? mLocationInfo.filed2 : "",
						item.size, item.left, item.top);
				break;
			default:
				break;
			}
		}
		return mBitmap;
	}

	private int[] drawIcon(Bitmap iconBitmap, WatermarkItem item) {
		return drawIcon(iconBitmap, item.left, item.top);
	}

	private int[] drawIcon(String url, WatermarkItem item) {
		Bitmap iconBitmap = initIconBitmap(url);
		// A failed asset load yields an all-zero box; the pending download may later redraw the
		// template.
		return iconBitmap != null ? drawIcon(iconBitmap, item)
				: new int[] { 0, 0, 0, 0, 0 };
	}

	private int[] drawText(WatermarkItem item) {
		WatermarkItemValue value = item.value;
		totalText += value.value;
		// Adds the template's declared length, not the real length of the string.
		totalWords += value.length;
		return drawText(value.value, item.size, value.orientation, value.length,
				item.left, item.top);
	}

	public void resetCanvas() {
		// CLEAR mode sets every pixel to transparent, regardless of the colour argument.
		mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	}

	public byte[] toByteArray(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		copy(input, output);
		return output.toByteArray();
	}

	public int copy(InputStream input, OutputStream output) throws IOException {
		long count = copyLarge(input, output);
		// Returns -1 when more than Integer.MAX_VALUE bytes were copied, although all bytes were
		// still written.
		if (count > Integer.MAX_VALUE) {
			return -1;
		}
		return (int) count;
	}

	public long copyLarge(InputStream input, OutputStream output)
			throws IOException {
		// Copies in 4096-byte chunks until read returns -1; neither stream is closed here.
		byte[] buffer = new byte[4096];
		long count = 0;
		int n = 0;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	private Bitmap initIconBitmap(String url) {
		if (!TextUtils.isEmpty(url)) {
			InputStream is;
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				is = mConext.getResources().getAssets()
						.open(url.substring(url.lastIndexOf("/") + 1));
				byte[] data;
				try {
					data = toByteArray(is);
				} finally {
					is.close();
				}
				// With inJustDecodeBounds set, this decode reads only the image size into options.
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				int sWidth = options.outWidth;
				options.inSampleSize = BitmapUtils.calculateInSampleSize(
						options, (int) (sWidth * mZoomOutScale),
						(int) (sWidth * mZoomOutScale * 4.0f / 3.0f));
				options.inJustDecodeBounds = false;
				Bitmap iconTem = BitmapFactory.decodeByteArray(data, 0,
						data.length, options);
				// Makes the final width sWidth * mZoomOutScale whatever subsampling happened.
				// Example: sWidth 200, zoom 0.6, sample size 2 gives a decoded width of 100 and
				// xScale 1.2, so 120 px. The matrix is built only when needScale is set.
				float xScale = (sWidth * mZoomOutScale) / iconTem.getWidth();
				if (needScale) {
					mScaleMatrix = new Matrix();
					mScaleMatrix.postScale(xScale, xScale, 0f, 0f);
				}
				return iconTem;
			} catch (Exception e) {
				e.printStackTrace();
				// 本地资源中没有时从服务器加载
				mPicasso = new Picasso.Builder(mConext).build();
				mPicasso.load("http://203.0.113.1:8002" + url).into(WatermarkViewHelper.this);
			}
		}
		return null;
	}

	private int[] drawIcon(Bitmap iconBitmap, double left, double top) {
		int[] xy = new int[5];
		if (iconBitmap != null) {
			// Relies on mScaleMatrix having been set by initIconBitmap or onBitmapLoaded before
			// this call.
			if (needScale)
				iconBitmap = Bitmap.createBitmap(iconBitmap, 0, 0,
						iconBitmap.getWidth(), iconBitmap.getHeight(),
						mScaleMatrix, true);
			// A left of -1 centres the element horizontally; any other value is a fraction of the
			// bitmap width.
			if(left == -1)
				xy[0] = (mBitmapWidth - iconBitmap.getWidth()) / 2;
			else xy[0] = (int) (mBitmapWidth * left);
			xy[2] = (int) (mBitmapHeight * top);
			
			mCanvas.drawBitmap(iconBitmap, xy[0], xy[2], mBitmapPaint);
			xy[1] = xy[0] + iconBitmap.getWidth();
			xy[3] = xy[2] + iconBitmap.getHeight();
		}
		return xy;
	}

	private int[] drawText(String text, int fontSize, int orientation,
			int words, double left, double top) {
		int[] xy = new int[5];
		/**
		 * 依据屏幕大小的比例来确定绘制的文字大小（点击进入编辑界面） 界面的字体大小和创建时界面的字体大小存在比例的关系，而这个比例是事先已经确定好的
		 * 所以统一将编辑界面的字体大小乘以该比例，得到的就是真正绘制在预览界面的字体大小，否则绘制的将不和界面字体大小比例一致
		 */
		int[] wh = getCharSide(fontSize);
		// wh[2] is the unclamped text size, while wh[0] and wh[1] are cached metrics for the
		// clamped size.
		mTextPaint.setTextSize(wh[2]);
		TextPaint textPaint = mTextPaint;
		// Empty text is replaced by a grey placeholder only when needScale is set.
		if(TextUtils.isEmpty(text) && needScale){
			text = "点击此处,输入文字";
			mHintTextPaint.setTextSize(wh[2]);
			textPaint = mHintTextPaint;
		}
		// 依据水印模板的原始大小，来计算文字起始方坐标
		int charWidth = wh[0];
		int charHeight = wh[1];
		// 竖版
		if (orientation == 1) {
			xy[0] = (int) (mBitmapWidth * left);
			xy[1] = xy[0] + charWidth;
			xy[2] = (int) (mBitmapHeight * top);
			char[] chars = text.toCharArray();
			int len = chars.length;
			for (int i = 0; i < len; i++)
				// 每行绘制一个汉字/字符
				mCanvas.drawText("" + chars[i], xy[0], xy[2]
						+ (lineMargin + charHeight) * (i + 1), textPaint);
			xy[3] = xy[2] + (lineMargin + charHeight) * len;
		} else {
			Rect rect = new Rect();
			textPaint.getTextBounds(text, 0, text.length(), rect);// 测文字宽度
			if (left == -1) {
				xy[0] = (mBitmapWidth - rect.width()) / 2; // 横坐标注意判断是否大于零
				xy[0] = xy[0] < 0 ? 0 : xy[0];
			} else
				xy[0] = (int) (mBitmapWidth * left); // 横坐标
			// The right edge comes from the declared word count times the cell width, not the
			// measured text width.
			xy[1] = xy[0] + charWidth * words;
			xy[2] = (int) (mBitmapHeight * top);
			// drawText takes a baseline, so adding one cell height puts the glyph tops near top.
			xy[3] = xy[2] + charHeight; // 文字基线的纵坐标
			mCanvas.drawText(text, xy[0], xy[3], textPaint);
		}
		return xy;
	}

	/**
	 * 绘制日期时间
	 * 
	 * @param fontSize
	 * @param formart
	 * @param left
	 * @param top
	 */
	private void drawDateTime(int fontSize, String formart, double left,
			double top) {
		SimpleDateFormat sdf = new SimpleDateFormat(formart);
		// Uses the current time on each draw, so redraws can change the text.
		String dateTime = sdf.format(new Date());
		int dateStartX, dateEndY;
		int[] wh = getCharSide(fontSize);
		int charHeight = wh[1];
		mTextPaint.setTextSize(wh[2]);

		if (left == -1) {
			Rect rect = new Rect();
			mTextPaint.getTextBounds(dateTime, 0, dateTime.length(), rect);// 测文字宽度
			dateStartX = (mBitmapWidth - rect.width()) / 2;
		} else
			dateStartX = (int) (mBitmapWidth * left);

		dateEndY = (int) (mBitmapHeight * top) + charHeight;
		mCanvas.drawText(dateTime, dateStartX, dateEndY, mTextPaint);
	}

	/**
	 * 绘制位置信息
	 * 
	 * @param locationInfo
	 * @param fontSize
	 * @param words 绘制的字数
	 * @param left
	 * @param top
	 */
	private int[] drawLocation(WatermarkItemValue locationInfo, int fontSize,
			int words, double left, double top) {
		int[] xy = new int[5];

		int[] wh = getCharSide(fontSize);
		mTextPaint.setTextSize(wh[2]);

		int charWidth = wh[0];
		int charHeight = wh[1];

		String drawText = "";
		// Null info draws a fixed placeholder; otherwise the value is cut to at most words
		// characters.
		if (locationInfo == null)
			drawText = "未知位置";
		else {
			String temp = locationInfo.value;
			if (temp.length() > words)
				drawText = temp.substring(0, words);
			else
				drawText = temp;
		}
		Rect rect = new Rect();
		mTextPaint.getTextBounds(drawText, 0, drawText.length(), rect);

		if (left == -1)
			xy[0] = (mBitmapWidth - rect.width()) / 2;
		else
			xy[0] = (int) (mBitmapWidth * left);

		xy[2] = (int) (mBitmapHeight * top);
		
		if (rect.width() + xy[0] > mBitmapWidth) {
			// c is the number of whole cells left between x and the right edge. The text then
			// keeps c - 2 characters, and none when c is 1 or 2.
			int c = (mBitmapWidth - xy[0]) / charWidth;//每行能写字的数目
			if (c > 0) {
				drawText = drawText.substring(0, Math.max(c-2, 0));
			}
		}

		xy[3] = xy[2] + charHeight;
		mCanvas.drawText(drawText, xy[0], xy[3], mTextPaint);
		// The right edge uses words cells when words is non-zero, else the measured width before
		// any cut at the right edge.
		if (words != 0) {
			xy[1] = xy[0] + charWidth * words;
		} else {
			xy[1] = xy[0] + rect.width();
		}
		return xy;
	}

	private int[] getCharSide(int fontSize) {
		int[] wh = new int[3];
		// Example: fontSize 24 at scale 1.125 gives 27. A result of 120 keeps size 120 in wh[2]
		// but uses the metrics of 99.
		int index = Math.round(fontSize * scale);
		wh[2] = index;
		if (index < 0)
			index = 0;
		if (index > 99)
			index = 99;
		wh[0] = fontWidths.get(index);
		wh[1] = fontHeights.get(index);
		return wh;
	}

	/**
	 * 天气信息
	 * 
	 * @param weather
	 * @param fontSize
	 * @param left
	 * @param top
	 */
	private void drawWeather(String weather, int fontSize, double left,
			double top) {
		// The literal string "null" is also treated as missing.
		if (TextUtils.isEmpty(weather) || "null".equals(weather))
			return;
		int dateStartX, dateEndY;
		int[] wh = getCharSide(fontSize);
		int charHeight = wh[1];
		mTextPaint.setTextSize(wh[2]);

		if (left == -1) {
			Rect rect = new Rect();
			mTextPaint.getTextBounds(weather, 0, weather.length(), rect);// 测文字宽度
			dateStartX = (mBitmapWidth - rect.width()) / 2;
		} else
			dateStartX = (int) (mBitmapWidth * left);

		dateEndY = (int) (mBitmapHeight * top) + charHeight;
		mCanvas.drawText(weather, dateStartX, dateEndY, mTextPaint);
	}


	public int[][] getXYS() {
		return xys;
	}

	public String getTotalText() {
		return totalText;
	}

	public int getTotalLength() {
		return totalWords;
	}

	public String getIconValue() {
		return null;
	}

	public List<String> getIconValues() {
		return null;
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		// The downloaded image is not subsampled, so the whole zoom factor goes into the matrix
		// before every icon item is redrawn with it.
		resetCanvas();
		if (needScale){
			mScaleMatrix = new Matrix();
			mScaleMatrix.postScale(mZoomOutScale, mZoomOutScale, 0f, 0f);
		}
		drawBitmap(bitmap);// draw the URL regard the bitmap as a
							// WatermarkIcon
		if (mPicasso != null)
			mPicasso.shutdown();
	}

	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
		// On failure the Picasso instance is shut down and the canvas keeps whatever was already
		// drawn.
		if (mPicasso != null)
			mPicasso.shutdown();
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
		
	}
}
