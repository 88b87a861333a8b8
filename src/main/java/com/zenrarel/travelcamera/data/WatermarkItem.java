/*
 * One parsed watermark element: its kind code, value, font size and position.
 */
package com.zenrarel.travelcamera.data;

import java.util.List;

public class WatermarkItem {
	public int type;
	public WatermarkItemValue value;
	public int size;
	/**
	 * Set to 1 for text and location elements.
	 */
	public int editable;
	public double left;
	public double top;
	public List<WatermarkItemValue> values;
}
