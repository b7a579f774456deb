package com.xuggle.xuggler.video;

import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.IVideoResampler;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * Stands in for the Xuggler API: makes the converter to a BGR BufferedImage (TYPE_3BYTE_BGR).
 */
public class ConverterFactory {

	/**
	 * Both arguments are ignored and every converter makes TYPE_3BYTE_BGR images; Xuggler chooses
	 * the converter type by the descriptor.
	 */
	public static IConverter createConverter(String converterDescriptor, IVideoPicture picture) {
		return new IConverter() {
			private IVideoResampler resampler;
			private IVideoPicture bgr;

			@Override
			public synchronized BufferedImage toImage(IVideoPicture source) {
				int width = source.getWidth();
				int height = source.getHeight();
				if (resampler == null || resampler.getOutputWidth() != width || resampler.getOutputHeight() != height) {
					resampler = IVideoResampler.make(width, height, IPixelFormat.Type.BGR24, width, height, source.getPixelType());
					bgr = IVideoPicture.make(IPixelFormat.Type.BGR24, width, height);
				}
				if (resampler.resample(bgr, source) < 0) {
					return null;
				}
				BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
				byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
				int lineSize = bgr.getDataLineSize(0);
				byte[] plane = bgr.getData(0).getByteArray(0, lineSize * height);
				for (int y = 0; y < height; y++) {
					System.arraycopy(plane, y * lineSize, pixels, y * width * 3, width * 3);
				}
				return image;
			}
		};
	}
}
