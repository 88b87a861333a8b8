/*
 * Content of a watermark element: text or pattern, character limit and orientation.
 */
package com.zenrarel.travelcamera.data;

public class WatermarkItemValue {
	public String name;
	public String value;
	public int length;
	public String filed;
	public String filed2;
	public int orientation;
}
