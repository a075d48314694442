// Stand-in for the native OCR library behind es.caltetra.cvc.scancounter.ScanCounterSDK
// (libScanCounterSDK, not to be had): a Robolectric shadow of the static native methods the app
// calls. Reading digits is handed on to Debian's tesseract-ocr, run as a process on the image set.
//
// Reading: tesseract's digit groups (runs of digits inside its words) are taken; the reading row is
// the row of the tallest group (the groups whose vertical centre lies within it), left to right. The
// first group is the integer part, the following groups joined are the decimals: "04817 362" gives
// value "04817,362". A row of one group has no decimals, reported as "0". No digits: error 1 and an
// empty value. confidencePerDigit holds tesseract's confidence of each digit of the row / 100 (0..1),
// confidence their mean.
// counterVerifyId: distance = 100 * edit distance / longer length between the serial and the closest
// digit group or row of groups read (0..100, the app rejects above 50); no serial given: 0.
// Detectors, on the scan box of a preview frame (callers pass frame width, frame height, left, top,
// right, bottom): quality = contrast in the box (2nd to 98th luminance percentile / 255), result 1
// from 0.5; location = tesseract finds digits in the box, confidence their mean; stabilization =
// 1 - mean luminance change in the box since the last frame / 64, result 1 from 0.5, 0 on a first frame.
package com.selrenor.appocrcustomer.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import es.caltetra.cvc.scancounter.ScanCounterSDK;

@Implements(ScanCounterSDK.class)
public class ShadowScanCounterSDK {

	private static final Pattern HOCR = Pattern.compile("(ocrx_word)|x_bboxes (\\d+) (\\d+) (\\d+) (\\d+); x_conf ([\\d.]+)'>([^<]*)<");

	private static boolean counterCreated, qualityCreated, locationCreated;
	private static int[] image;
	private static int imageWidth, imageHeight;
	private static List<Group> read;
	private static int[] lastBox;

	/** A run of digits read by tesseract, with its box and per-digit confidences (0..100). */
	private static class Group {
		StringBuilder digits = new StringBuilder();
		List<Double> conf = new ArrayList<Double>();
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, bottom;
	}

	@Implementation
	protected static ByteBuffer allocNativeBuffer(long size) {
		return ByteBuffer.allocateDirect((int) size);
	}

	@Implementation
	protected static void freeNativeBuffer(ByteBuffer bb) {
		// a direct buffer is freed by the garbage collector
	}

	@Implementation
	protected static int convertYUV420sp2ARGB(byte[] input, int width, int height, IntBuffer output) {
		int frame = width * height;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int y = Math.max((input[j * width + i] & 0xff) - 16, 0) * 1192;
				int uv = frame + (j >> 1) * width + (i & ~1);
				int v = (input[uv] & 0xff) - 128;
				int u = (input[uv + 1] & 0xff) - 128;
				int r = clamp(y + 1634 * v), g = clamp(y - 833 * v - 400 * u), b = clamp(y + 2066 * u);
				output.put(j * width + i, 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff));
			}
		}
		return 0;
	}

	private static int clamp(int c) {
		return c < 0 ? 0 : (c > 262143 ? 262143 : c);
	}

	@Implementation
	protected static synchronized void counterCreate(String path) {
		counterCreated = true;
	}

	@Implementation
	protected static synchronized void counterDestroy() {
		counterCreated = false;
		image = null;
		read = null;
	}

	@Implementation
	protected static void counterSetModel(int model) {
		// the model names the meter type for the library's classifiers; tesseract reads any digits
	}

	@Implementation
	protected static synchronized void counterSetImage(IntBuffer buffer, int width, int height) {
		image = grey(buffer, width, 0, 0, width, height);
		imageWidth = width;
		imageHeight = height;
		read = null;
	}

	@Implementation
	protected static synchronized String counterGetValue() {
		List<Group> row = readingRow(counterRead());
		if (row.isEmpty())
			return "{\"error\":1,\"confidence\":0,\"value\":\"\",\"confidencePerDigit\":[]}";
		StringBuilder decimals = new StringBuilder();
		StringBuilder perDigit = new StringBuilder();
		double sum = 0;
		int n = 0;
		for (Group g : row) {
			if (g != row.get(0))
				decimals.append(g.digits);
			for (double c : g.conf) {
				perDigit.append(n++ == 0 ? "" : ",").append(number(c / 100));
				sum += c / 100;
			}
		}
		return "{\"error\":0,\"confidence\":" + number(sum / n) + ",\"value\":\"" + row.get(0).digits + ","
				+ (decimals.length() == 0 ? "0" : decimals) + "\",\"confidencePerDigit\":[" + perDigit + "]}";
	}

	@Implementation
	protected static synchronized String counterVerifyId(String id) {
		double best = 100;
		if (id == null || id.isEmpty())
			best = 0;
		else
			for (Group g : counterRead()) {
				StringBuilder row = new StringBuilder();
				for (Group r : rowOf(counterRead(), g))
					row.append(r.digits);
				for (String candidate : new String[] { g.digits.toString(), row.toString() })
					best = Math.min(best, 100.0 * editDistance(id, candidate) / Math.max(id.length(), candidate.length()));
			}
		return "{\"distance\":" + number(best) + "}";
	}

	@Implementation
	protected static synchronized boolean qualityIsCreated() {
		return qualityCreated;
	}

	@Implementation
	protected static synchronized void qualityCreate(String path) {
		qualityCreated = true;
	}

	@Implementation
	protected static synchronized void qualityDestroy() {
		qualityCreated = false;
	}

	@Implementation
	protected static String qualityDetector(IntBuffer frame, int frameWidth, int frameHeight, int left, int top, int right, int bottom) {
		int[] box = grey(frame, frameWidth, left, top, right - left, bottom - top);
		if (box.length == 0)
			return detected(0);
		int[] histogram = new int[256];
		for (int v : box)
			histogram[v]++;
		int low = 0, high = 255, seen = 0;
		while ((seen += histogram[low]) < box.length * 0.02)
			low++;
		seen = 0;
		while ((seen += histogram[high]) < box.length * 0.02)
			high--;
		return detected(Math.max(high - low, 0) / 255.0);
	}

	@Implementation
	protected static synchronized boolean locationIsCreated() {
		return locationCreated;
	}

	@Implementation
	protected static synchronized void locationCreate(String path) {
		locationCreated = true;
	}

	@Implementation
	protected static synchronized void locationDestroy() {
		locationCreated = false;
	}

	@Implementation
	protected static String locationDetector(IntBuffer frame, int frameWidth, int frameHeight, int left, int top, int right, int bottom) {
		int width = Math.min(right, frameWidth) - Math.max(left, 0), height = Math.min(bottom, frameHeight) - Math.max(top, 0);
		List<Group> groups = width > 0 && height > 0
				? tesseract(grey(frame, frameWidth, left, top, right - left, bottom - top), width, height, "7") : new ArrayList<Group>();
		double sum = 0;
		int n = 0;
		for (Group g : groups)
			for (double c : g.conf) {
				sum += c / 100;
				n++;
			}
		return n == 0 ? "{\"result\":0,\"confidence\":0}" : "{\"result\":1,\"confidence\":" + number(sum / n) + "}";
	}

	@Implementation
	protected static synchronized void stabilizationInit() {
		lastBox = null;
	}

	@Implementation
	protected static synchronized String stabilizationDetector(IntBuffer frame, int frameWidth, int frameHeight, int left, int top, int right, int bottom) {
		int[] box = grey(frame, frameWidth, left, top, right - left, bottom - top);
		int[] last = lastBox;
		lastBox = box;
		if (last == null || last.length != box.length || box.length == 0)
			return "{\"result\":0,\"confidence\":0}";
		double change = 0;
		for (int i = 0; i < box.length; i++)
			change += Math.abs(box[i] - last[i]);
		return detected(Math.max(0, 1 - change / box.length / 64));
	}

	private static String detected(double confidence) {
		return "{\"result\":" + (confidence >= 0.5 ? 1 : 0) + ",\"confidence\":" + number(confidence) + "}";
	}

	private static String number(double d) {
		return String.format(Locale.ROOT, "%.4f", d);
	}

	/** Luminance (0..255) of a box of an ARGB frame; parts outside the frame are left out. */
	private static int[] grey(IntBuffer frame, int frameWidth, int left, int top, int width, int height) {
		int frameHeight = frame.capacity() / frameWidth;
		int x0 = Math.max(left, 0), y0 = Math.max(top, 0);
		int w = Math.max(Math.min(left + width, frameWidth) - x0, 0), h = Math.max(Math.min(top + height, frameHeight) - y0, 0);
		int[] out = new int[w * h];
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++) {
				// alpha is the top byte; the colours are symmetric in red and blue, whichever order the bytes have
				int p = frame.get((y0 + j) * frameWidth + x0 + i);
				out[j * w + i] = ((p & 0xff) + 2 * ((p >> 8) & 0xff) + ((p >> 16) & 0xff)) >> 2;
			}
		return out;
	}

	private static List<Group> counterRead() {
		if (read == null)
			read = counterCreated && image != null ? tesseract(image, imageWidth, imageHeight, "11") : new ArrayList<Group>();
		return read;
	}

	/** The tallest group's row, left to right; empty when nothing was read. */
	private static List<Group> readingRow(List<Group> groups) {
		Group tallest = null;
		for (Group g : groups)
			if (tallest == null || g.bottom - g.top > tallest.bottom - tallest.top)
				tallest = g;
		return tallest == null ? new ArrayList<Group>() : rowOf(groups, tallest);
	}

	private static List<Group> rowOf(List<Group> groups, Group g) {
		List<Group> row = new ArrayList<Group>();
		for (Group r : groups)
			if ((r.top + r.bottom) / 2 >= g.top && (r.top + r.bottom) / 2 <= g.bottom)
				row.add(r);
		Collections.sort(row, new Comparator<Group>() {
			@Override
			public int compare(Group a, Group b) {
				return a.left - b.left;
			}
		});
		return row;
	}

	/** Runs tesseract (page segmentation mode psm) on a grey picture, small ones scaled up, and parses its hOCR into digit groups. */
	private static List<Group> tesseract(int[] grey, int width, int height, String psm) {
		int scale = Math.max(1, 100 / height);
		int margin = 20;
		BufferedImage picture = new BufferedImage(width * scale + 2 * margin, height * scale + 2 * margin, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < picture.getHeight(); y++)
			for (int x = 0; x < picture.getWidth(); x++) {
				int i = (x - margin) / scale, j = (y - margin) / scale;
				int v = x < margin || y < margin || i >= width || j >= height ? 255 : grey[j * width + i];
				picture.getRaster().setSample(x, y, 0, v);
			}
		File file = null;
		try {
			file = File.createTempFile("scancounter", ".png");
			ImageIO.write(picture, "png", file);
			ProcessBuilder builder = new ProcessBuilder("tesseract", file.getPath(), "-", "--psm", psm, "-c", "hocr_char_boxes=1", "hocr");
			builder.environment().put("OMP_THREAD_LIMIT", "1");
			builder.redirectError(ProcessBuilder.Redirect.DISCARD);
			Process process = builder.start();
			String hocr;
			try (InputStream in = process.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				for (int n; (n = in.read(chunk)) > 0;)
					out.write(chunk, 0, n);
				hocr = new String(out.toByteArray(), StandardCharsets.UTF_8);
			}
			if (process.waitFor() != 0)
				throw new IllegalStateException("tesseract failed");
			List<Group> groups = new ArrayList<Group>();
			Group group = null;
			Matcher m = HOCR.matcher(hocr);
			while (m.find()) {
				String c = m.group(7);
				if (m.group(1) != null || c.length() != 1 || !Character.isDigit(c.charAt(0))) {
					group = null;
					continue;
				}
				if (group == null)
					groups.add(group = new Group());
				group.digits.append(c);
				group.conf.add(Double.valueOf(m.group(6)));
				group.left = Math.min(group.left, Integer.parseInt(m.group(2)));
				group.top = Math.min(group.top, Integer.parseInt(m.group(3)));
				group.bottom = Math.max(group.bottom, Integer.parseInt(m.group(5)));
			}
			return groups;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("tesseract could not run", e);
		} finally {
			if (file != null)
				file.delete();
		}
	}

	private static int editDistance(String a, String b) {
		int[] d = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++)
			d[j] = j;
		for (int i = 1; i <= a.length(); i++) {
			int diagonal = d[0];
			d[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				int above = d[j];
				d[j] = Math.min(Math.min(d[j] + 1, d[j - 1] + 1), diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
				diagonal = above;
			}
		}
		return d[b.length()];
	}
}
