/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder (see JPEGCodec). An interface, as the
 * jcaptcha jar calls it with invokeinterface.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder {
	void encode(BufferedImage image) throws IOException, ImageFormatException;
}
