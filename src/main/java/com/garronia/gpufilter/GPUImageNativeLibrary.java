package com.garronia.gpufilter;

import android.graphics.Bitmap;

public class GPUImageNativeLibrary {
	static {
		// Static initializer runs on first class use, so the native methods below are bound before
		// any call; a missing library throws UnsatisfiedLinkError here.
		System.loadLibrary("yuv-decoder");
	}

	public static native void YUVtoRBGA(byte[] yuv, int width, int height, int[] out);
	public static native void YUVtoARBG(byte[] yuv, int width, int height, int[] out);
	public static native void adjustBitmap(Bitmap bitmap);
}
