/*
 * Carries one learn image. The raw bytes, width and height are fixed at construction. A decoded
 * image and its encoded bytes are added later through setters and stay null until then.
 */
package com.priralio.ltelcs.pcviewer.domain.ar;

import java.awt.image.BufferedImage;

/**
 * 학습 이미지 정보: ARDrawing에 넘기는 RGB 바이트(width*height*3), 원본 이미지와 jpg 바이트
 */
public class ImageInfo {

	/**
	 * The constructor stores the array as given and does not check its length against width and
	 * height.
	 */
	private byte[] bytes;
	private int width;
	private int height;
	/**
	 * Nothing here keeps this image consistent with bytes or bufferedImageBytes; each setter
	 * stores only its own value.
	 */
	private BufferedImage bufferedImage;
	private byte[] bufferedImageBytes;

	public ImageInfo(byte[] bytes, int width, int height) {
		this.bytes = bytes;
		this.width = width;
		this.height = height;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public BufferedImage getBufferedImage() {
		return bufferedImage;
	}

	public void setBufferedImage(BufferedImage bufferedImage) {
		this.bufferedImage = bufferedImage;
	}

	public byte[] getBufferedImageBytes() {
		return bufferedImageBytes;
	}

	public void setBufferedImageBytes(byte[] bufferedImageBytes) {
		this.bufferedImageBytes = bufferedImageBytes;
	}
}
