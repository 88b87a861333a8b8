/*
 * Two callbacks: a focus success flag, and a byte array delivered when the camera stops.
 */
package com.zenrarel.travelcamera.widget;

public interface OnCameraStatusListener {
	void onAutoFocus(boolean success);
	
	void onCameraStopped(byte[] data);

}
