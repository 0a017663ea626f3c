package com.torvato.ui.homemonitor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads JPEG frames one at a time from an MJPEG body: a multipart live stream or a recorded file.
 * Each frame runs from a JPEG start marker (FF D8) to its end marker (FF D9); bytes between frames
 * (part headers, container chunks) are skipped.
 */
public class MjpegInputStream extends DataInputStream {
	private static final int FRAME_MAX_LENGTH = 40100;
	/** The bytes before the first frame, which in a recording hold its AVI header. */
	private final ByteArrayOutputStream mHead = new ByteArrayOutputStream();
	private boolean mStarted = false;

	public MjpegInputStream(InputStream in) {
		super(new BufferedInputStream(in, FRAME_MAX_LENGTH));
	}

	/** The next frame, or null at the end of the stream. */
	public Bitmap readMjpegFrame() throws IOException {
		int prev = -1;
		int b;
		while ((b = read()) != -1 && !(prev == 0xFF && b == 0xD8)) {
			if (!mStarted) mHead.write(b);
			prev = b;
		}
		mStarted = true;
		if (b == -1) {
			return null;
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream(FRAME_MAX_LENGTH);
		frame.write(0xFF);
		frame.write(0xD8);
		prev = -1;
		while ((b = read()) != -1) {
			frame.write(b);
			if (prev == 0xFF && b == 0xD9) {
				byte[] data = frame.toByteArray();
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap != null) {
					return bitmap;
				}
				// An undecodable frame is skipped: look for the next start marker.
				prev = -1;
				while ((b = read()) != -1 && !(prev == 0xFF && b == 0xD8)) {
					prev = b;
				}
				if (b == -1) {
					return null;
				}
				frame.reset();
				frame.write(0xFF);
				frame.write(0xD8);
				prev = -1;
				continue;
			}
			prev = b;
		}
		return null;
	}

	/** Milliseconds a frame is shown for, from the AVI header before the first frame; 0 without one. */
	public long getFrameInterval() {
		try {
			AviHeaderForMjpeg avi = new AviHeaderForMjpeg(new ByteArrayInputStream(mHead.toByteArray()));
			return avi.isAvi() ? avi.getMicroSecPerFrame() / 1000 : 0;
		} catch (IOException e) {
			return 0;
		}
	}
}
