/*
 * Tests queue a frame in static state shared by every ImageReader, and the next acquireLatestImage
 * on any reader consumes it. The image's width and height are derived from the stride and the
 * buffer size, and close only counts the images released. Queue a frame before the capture that
 * should read it.
 */
package com.pelrivia.android;

import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowImageReader;

/**
 * Plays the device's display: Robolectric's ImageReader yields no planes, so acquireLatestImage
 * hands out the frame that a test queued, once, as one RGBA plane whose rows may be padded.
 */
@Implements(ImageReader.class)
public class ShadowPaddedImageReader extends ShadowImageReader
{
	private static ByteBuffer frame;
	private static int frameRowStride;
	/**
	 * This counter is never reset, so it keeps counting across tests.
	 */
	static int closedImages;
	
	/** Queues a frame of the given rows, each padded to rowStride bytes. */
	static void queueFrame(byte[] pixels, int rowStride)
	{
		frame = ByteBuffer.wrap(pixels);
		frameRowStride = rowStride;
	}
	
	@Resetter
	public static void reset()
	{
		// Only the frame is cleared; the stride and closedImages keep their values.
		frame = null;
	}
	
	@Implementation
	protected Image acquireLatestImage()
	{
		if (frame == null) {
			return null;
		}
		
		ByteBuffer buffer = frame;
		int rowStride = frameRowStride;
		// The frame is cleared here so that each queued frame is handed out only once.
		frame = null;
		
		Image.Plane plane = new Image.Plane()
		{
			@Override public int getRowStride() { return rowStride; }
			@Override public int getPixelStride() { return 4; }
			@Override public ByteBuffer getBuffer() { return buffer; }
		};
		
		return new Image()
		{
			@Override public int getFormat() { return PixelFormat.RGBA_8888; }
			// The width counts padding: a stride of 12 gives 12 / 4 = 3 and a 24-byte buffer gives
			// a height of 24 / 12 = 2, although each row holds only 2 pixels of data.
			@Override public int getWidth() { return rowStride / 4; }
			@Override public int getHeight() { return buffer.capacity() / rowStride; }
			@Override public long getTimestamp() { return 0; }
			@Override public int getTransform() { return 0; }
			@Override public int getScalingMode() { return 0; }
			@Override public Plane[] getPlanes() { return new Plane[] { plane }; }
			@Override public void close() { closedImages++; }
		};
	}
}
