/*
 * Parses the GIF byte stream in order: header, screen descriptor, optional global colour table,
 * then blocks until the trailer. An extension block sets delay, disposal and transparency for the
 * next image only. Each image is LZW-decoded and painted onto one shared canvas, which is copied
 * into a Bitmap, then disposed as its control block asked. Frames and delays accumulate in lists
 * that only release empties, so a second read appends to the first.
 */
package com.torvato.lib.core.util;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a GIF (87a or 89a, animated or not) into one full-size Bitmap per frame, with each
 * frame's delay. Frames are composed as the format says: a frame covers part of the canvas, keeps
 * or clears what it covered according to its disposal, and may have a transparent colour.
 */
public class GifDecoder {
	public static final int STATUS_OK = 0;
	public static final int STATUS_FORMAT_ERROR = 1;
	public static final int STATUS_OPEN_ERROR = 2;

	/**
	 * Largest table GIF allows: codes are at most 12 bits wide.
	 */
	private static final int MAX_CODES = 4096;

	public int width;
	public int height;
	public int frameCount;

	private InputStream in;
	private final ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
	private final ArrayList<Integer> delays = new ArrayList<Integer>();
	private int[] globalTable;
	private int background;
	private int[] canvas;
	// graphic control extension of the next frame
	private int delay;
	private int dispose;
	/**
	 * -1 means no transparent index; a palette index is 0 to 255, so it never matches.
	 */
	private int transparent = -1;

	/** Reads the whole GIF; returns STATUS_OK or an error status. */
	public int read(InputStream is) {
		if (is == null) {
			return STATUS_OPEN_ERROR;
		}
		in = is instanceof BufferedInputStream ? is : new BufferedInputStream(is);
		try {
			// At end of stream read gives -1, which becomes a non-letter char, so a short file
			// fails this check.
			String sig = "" + (char) in.read() + (char) in.read() + (char) in.read();
			if (!sig.equals("GIF")) {
				return STATUS_FORMAT_ERROR;
			}
			skip(3);
			width = readShort();
			height = readShort();
			int packed = in.read();
			int bgIndex = in.read();
			in.read(); // pixel aspect ratio
			if ((packed & 0x80) != 0) {
				// The low three bits n give 2 << n entries; for example 7 gives 256 and 0 gives 2.
				globalTable = readTable(2 << (packed & 7));
				// An out-of-range index leaves the background 0, which is transparent black.
				background = bgIndex < globalTable.length ? globalTable[bgIndex] : 0;
			}
			canvas = new int[width * height];
			int code;
			// Ends at end of stream, at the 0x3B trailer, or at any unknown block byte.
			while ((code = in.read()) != -1 && code != 0x3B) {
				if (code == 0x2C) {
					readImage();
				} else if (code == 0x21) {
					readExtension();
				} else {
					break;
				}
			}
		} catch (IOException e) {
			// A truncated file still counts as good if at least one frame was decoded.
			return frameCount > 0 ? STATUS_OK : STATUS_FORMAT_ERROR;
		} finally {
			try {
				// The caller's stream is closed on every path.
				is.close();
			} catch (IOException e) {
				// closed already
			}
		}
		return frameCount > 0 ? STATUS_OK : STATUS_FORMAT_ERROR;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public Bitmap getFrame(int n) {
		return n >= 0 && n < frames.size() ? frames.get(n) : null;
	}

	/** Delay of frame n in milliseconds. */
	public int getDelay(int n) {
		return n >= 0 && n < delays.size() ? delays.get(n) : 0;
	}

	public void release() {
		for (Bitmap b : frames) {
			if (b != null && !b.isRecycled()) {
				b.recycle();
			}
		}
		frames.clear();
		delays.clear();
		frameCount = 0;
	}

	private int readShort() throws IOException {
		return in.read() | (in.read() << 8);
	}

	private void skip(int n) throws IOException {
		for (int i = 0; i < n; i++) {
			if (in.read() == -1) throw new IOException("truncated");
		}
	}

	private int[] readTable(int size) throws IOException {
		int[] table = new int[size];
		for (int i = 0; i < size; i++) {
			int r = in.read(), g = in.read(), b = in.read();
			// Once r or g hits end of stream, b does too, so testing b alone is enough.
			if (b == -1) throw new IOException("truncated");
			table[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
		}
		return table;
	}

	/** Reads sub-blocks until the terminator; returns their bytes. */
	private byte[] readBlocks() throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int size;
		while ((size = in.read()) > 0) {
			for (int i = 0; i < size; i++) {
				int b = in.read();
				if (b == -1) throw new IOException("truncated");
				out.write(b);
			}
		}
		return out.toByteArray();
	}

	private void readExtension() throws IOException {
		int label = in.read();
		byte[] data = readBlocks();
		if (label == 0xF9 && data.length >= 4) {
			int packed = data[0] & 0xFF;
			dispose = (packed >> 2) & 7;
			// Delay is stored in hundredths of a second; for example bytes 0A 00 give 10 × 10 =
			// 100 ms.
			delay = ((data[1] & 0xFF) | ((data[2] & 0xFF) << 8)) * 10;
			transparent = (packed & 1) != 0 ? data[3] & 0xFF : -1;
		}
	}

	private void readImage() throws IOException {
		int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
		int packed = in.read();
		// A local table replaces the global one for this image only.
		int[] table = (packed & 0x80) != 0 ? readTable(2 << (packed & 7)) : globalTable;
		boolean interlaced = (packed & 0x40) != 0;
		int minCodeSize = in.read();
		if (minCodeSize < 0 || minCodeSize >= 12) throw new IOException("bad code size");
		byte[] pixels = decodeLzw(readBlocks(), minCodeSize, iw * ih);
		if (table == null) throw new IOException("no colour table");

		// Disposal 3 restores the canvas as it was before this frame, so it is copied before any
		// drawing.
		int[] before = dispose == 3 ? canvas.clone() : null;
		int[] rows = rowOrder(ih, interlaced);
		for (int i = 0; i < ih; i++) {
			int y = iy + rows[i];
			if (y >= height) continue;
			for (int x = 0; x < iw && ix + x < width; x++) {
				int index = pixels[i * iw + x] & 0xFF;
				// Transparent pixels leave the canvas unchanged, so the previous frame shows
				// through.
				if (index != transparent && index < table.length) {
					canvas[y * width + ix + x] = table[index];
				}
			}
		}
		// createBitmap copies the pixels, so later changes to the canvas do not alter this frame.
		frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
		delays.add(delay);
		frameCount++;

		// disposal prepares the canvas for the next frame
		if (dispose == 2) {
			// Disposal 2 clears the frame's area: to transparent if it had a transparent index,
			// otherwise to the background colour.
			int fill = transparent >= 0 ? 0 : background;
			for (int y = iy; y < Math.min(height, iy + ih); y++) {
				for (int x = ix; x < Math.min(width, ix + iw); x++) {
					canvas[y * width + x] = fill;
				}
			}
		} else if (dispose == 3) {
			canvas = before;
		}
		// A control extension applies to one image, so its values are reset here.
		delay = 0;
		dispose = 0;
		transparent = -1;
	}

	/** Row i of the data is image row rows[i]; interlaced data comes in four passes. */
	private static int[] rowOrder(int h, boolean interlaced) {
		int[] rows = new int[h];
		if (!interlaced) {
			for (int i = 0; i < h; i++) rows[i] = i;
			return rows;
		}
		int i = 0;
		// Start row and step for each pass. For h = 10 this gives rows 0, 8, 4, 2, 6, 1, 3, 5, 7,
		// 9.
		int[][] passes = {{0, 8}, {4, 8}, {2, 4}, {1, 2}};
		for (int[] p : passes) {
			for (int y = p[0]; y < h; y += p[1]) rows[i++] = y;
		}
		return rows;
	}

	/** Variable-length-code LZW as GIF uses it, with clear and end codes. */
	private static byte[] decodeLzw(byte[] data, int minCodeSize, int count) {
		byte[] out = new byte[count];
		// For minCodeSize 8: clear is 256, end is 257 and the first free code is 258.
		int clear = 1 << minCodeSize;
		int end = clear + 1;
		short[] prefix = new short[MAX_CODES];
		byte[] suffix = new byte[MAX_CODES];
		byte[] stack = new byte[MAX_CODES + 1];
		for (int c = 0; c < clear; c++) {
			suffix[c] = (byte) c;
		}
		int codeSize = minCodeSize + 1;
		int next = clear + 2;
		int old = -1;
		int first = 0;
		int bits = 0, datum = 0, pos = 0, n = 0;
		while (n < count) {
			// Codes are packed least significant bit first, across byte boundaries.
			while (bits < codeSize && pos < data.length) {
				datum |= (data[pos++] & 0xFF) << bits;
				bits += 8;
			}
			// If the data runs out, the remaining pixels stay 0.
			if (bits < codeSize) break;
			int code = datum & ((1 << codeSize) - 1);
			datum >>= codeSize;
			bits -= codeSize;
			if (code == clear) {
				codeSize = minCodeSize + 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			if (code == end) break;
			if (old == -1) {
				out[n++] = suffix[code];
				old = code;
				first = code;
				continue;
			}
			int in = code;
			int top = 0;
			// The code is not in the table yet, so it stands for old's string followed by that
			// string's first byte.
			if (code >= next) {
				stack[top++] = (byte) first;
				code = old;
			}
			while (code >= clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xFF;
			stack[top++] = (byte) first;
			if (next < MAX_CODES) {
				prefix[next] = (short) old;
				suffix[next] = (byte) first;
				next++;
				// Codes widen when the table fills their range, for example from 9 to 10 bits when
				// next reaches 512. They never go past 12 bits.
				if (next == (1 << codeSize) && codeSize < 12) codeSize++;
			}
			while (top > 0 && n < count) {
				out[n++] = stack[--top];
			}
			// The code as received, since code itself was reused to walk the chain.
			old = in;
		}
		return out;
	}
}
