package com.core.png;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PNG {
	/**
	 * Encodes the pixmap as PNG bytes. The pixmap holds the rows as glReadPixels gives them,
	 * bottom row first, so they are flipped to come out upright.
	 */
	public static byte[] toPNG(Pixmap pixmap) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The buffer size is width × height × 4 bytes. For example, 640×480 gives 1228800.
		PixmapIO.PNG writer = new PixmapIO.PNG(pixmap.getWidth() * pixmap.getHeight() * 4);
		try {
			writer.setFlipY(true);
			writer.write(out, pixmap);
		} finally {
			// The writer is disposed even if write throws.
			writer.dispose();
		}
		return out.toByteArray();
	}
}
