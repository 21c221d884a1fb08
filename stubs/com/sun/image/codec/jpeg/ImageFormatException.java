/*
 * Stand-in for com.sun.image.codec.jpeg.ImageFormatException (see JPEGCodec): thrown when the data
 * is not an image that can be written or read as JPEG.
 */
package com.sun.image.codec.jpeg;

public class ImageFormatException extends RuntimeException {
	public ImageFormatException(String message) {
		super(message);
	}
}
