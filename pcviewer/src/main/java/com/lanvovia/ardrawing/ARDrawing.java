/*
 * Declares static Java entry points into a native library, where each native method is implemented
 * outside Java through JNI. The two public non-native methods only forward to private native
 * calls, and pass fixed arguments or none.
 */
package com.lanvovia.ardrawing;

public class ARDrawing {
	public static native String getEngineVersion();
	/**
	 * Always passes null for lic and an empty string for addition, so callers cannot supply either
	 * value.
	 */
	public static int initialize() {
		return nativeInit(null, "");
	}
	private static native int nativeInit(Object lic, String addition);
	/**
	 * Returns nativeDestroy's int result unchanged.
	 */
	public static int destroy() {
		return nativeDestroy();
	}
	private static native int nativeDestroy();
	public static native int checkLearnable(byte[] image,
											int w, int h, int type,
											float backProjectionError);
	public static native int learn(byte[] image,
									int w, int h, int type,
									int[] mask, int radius,
									int[] id);
	public static native int getLearnedTrackableArraySize(int[] arraySize);
	public static native int getLearnedTrackableArray(byte[] arraySize);
	public static native int clearLearnedTrackable();
	public static native int startTracking();
	public static native int stopTracking();
	public static native int inputTrackingImage(byte[] image,
											int w, int h, int type,
											int latencyMS);
	public static native int setTrackingTrackableArray(byte[] dataSet, int size);
	public static native int getTrackingResult(float[] resultArray, int[] resultId,
													int[] resultSize);
	public static native int clearTrackingTrackable();
	
	/**
	 * With a void return, any converted output can only reach the caller through the rgba array.
	 */
	public static native void gray2rgba(byte[] gray, int size, int[] rgba);
	public static native int setRecognitionDelay(int delay);
}
