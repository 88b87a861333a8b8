/*
 * One callback that takes an x, y pair of float coordinates for focusing.
 */
package com.zenrarel.travelcamera.widget;

public interface OnFocusListener {
	void onFocusToCamera(float x, float y);
}
