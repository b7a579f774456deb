package com.priralio.ltelcs.pcviewer.common.utils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * 이미지 변환 유틸
 */
public class ImageUtil {

	/**
	 * ARDrawing 입력(image type 1) 버퍼: 픽셀마다 R, G, B 순서, 위 행부터 (width*height*3 바이트)
	 */
	public static byte[] convertBufferedImage2RGB(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		byte[] rgb = new byte[width * height * 3];
		for (int i = 0; i < pixels.length; i++) {
			rgb[i * 3] = (byte) (pixels[i] >> 16);
			rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
			rgb[i * 3 + 2] = (byte) pixels[i];
		}
		return rgb;
	}

	/**
	 * jpg, png, bmp 바이트를 이미지로 변환
	 */
	public static BufferedImage createImageFromBytes(byte[] imageData) throws IOException {
		return ImageIO.read(new ByteArrayInputStream(imageData));
	}

	/**
	 * "#rrggbb" 를 색으로 변환
	 */
	public static Color hex2Rgb(String colorStr) {
		return new Color(Integer.parseInt(colorStr.substring(1, 3), 16), Integer.parseInt(colorStr.substring(3, 5), 16), Integer.parseInt(colorStr.substring(5, 7), 16));
	}

	public static BufferedImage deepCopy(BufferedImage image) {
		return new BufferedImage(image.getColorModel(), image.copyData(null), image.isAlphaPremultiplied(), null);
	}
}
