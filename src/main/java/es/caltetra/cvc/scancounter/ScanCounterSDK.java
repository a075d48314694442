/*
 * Exposes a native image-recognition library to Java as static methods. A static initializer tries
 * to load the shared library when the class is first initialized, and every other member is a
 * native declaration whose work happens in that library. The counter, location and quality groups
 * each pair an is-created check with create and destroy calls.
 */
package es.caltetra.cvc.scancounter;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class ScanCounterSDK {
	
	// Logging data
	private static final String TAG = "ScanCounterSDK";
	
	/**
	 * Initialitzation the library libScanCounterSDK-3.0.(version).so
	 */
	static {
		try {
			Log.i(TAG, "Trying to load 'ScanCounterSDK' Library");
			// The runtime maps this name to a platform file name, so the version suffix must match
			// the bundled library file exactly.
			System.loadLibrary("ScanCounterSDK-3.0.6");
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "WARNING: Could not load 'ScanCounterSDK' Library");
		}
	}	
	
	
	public native static ByteBuffer allocNativeBuffer(long size);
	public native static void freeNativeBuffer(ByteBuffer bb);
	public native static int convertYUV420sp2ARGB(byte[] input, int width, int height, IntBuffer output);
			
	public native static boolean counterIsCreated();
	public native static void counterCreate(String path);
	public native static void counterDestroy();
	public native static void counterSetModel(int model);
	public native static void counterSetImage(IntBuffer image, int width, int height);
	public native static void counterSetImageFlip(IntBuffer output, int width, int height);
	public native static void counterSetDigits(int minDigits, int maxDigits);
	public native static String counterVerifyId(String id);
	public native static String counterGetValue();	
	public native static String counterGetValueDigits();	
	public native static String counterGetValueBox();	
	public native static String counterGetBarcode();
	public native static String counterGetBarcodeBox();
	public native static String counterGetIdBox();
	public native static void counterSetValueBox(int x, int y, int width, int height);
	
	public native static boolean locationIsCreated();
	public native static void locationCreate(String path);
	public native static void locationDestroy();
	/**
	 * Each detector takes a region given by x, y, width and height along with the full image size,
	 * and returns its result as a String.
	 */
	public native static String locationDetector(IntBuffer image, int x, int y, int width, int height, int imageWidth, int imageHeight);
		
	public native static boolean qualityIsCreated();
	public native static void qualityCreate(String path);
	public native static void qualityDestroy();
	public native static String qualityDetector(IntBuffer image, int x, int y, int width, int height, int imageWidth, int imageHeight);
	
	public native static void stabilizationInit();
	public native static String stabilizationDetector(IntBuffer image, int x, int y, int width, int height, int imageWidth, int imageHeight);
	
}
