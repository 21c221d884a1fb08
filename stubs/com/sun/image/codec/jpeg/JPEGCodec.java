/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGCodec, which left the JDK and is served by no
 * registry. Only the members that this project and the jcaptcha jar call; the JPEG work is done by
 * javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGCodec {
	public static JPEGImageEncoder createJPEGEncoder(final OutputStream out) {
		return new JPEGImageEncoder() {
			public void encode(BufferedImage image) throws IOException {
				// JPEG has no alpha channel: such an image is drawn onto an RGB one first
				if (image.getColorModel().hasAlpha()) {
					BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
					Graphics2D g = rgb.createGraphics();
					g.drawImage(image, 0, 0, null);
					g.dispose();
					image = rgb;
				}
				if (!ImageIO.write(image, "jpeg", out)) {
					throw new ImageFormatException("No JPEG writer for this image");
				}
			}
		};
	}

	public static JPEGImageDecoder createJPEGDecoder(final InputStream in) {
		return new JPEGImageDecoder() {
			public BufferedImage decodeAsBufferedImage() throws IOException {
				BufferedImage image = ImageIO.read(in);
				if (image == null) {
					throw new ImageFormatException("Not a JPEG image");
				}
				return image;
			}
		};
	}
}
