package com.xuggle.xuggler.video;

import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;

/**
 * Stands in for the Xuggler API: turns a picture into a BufferedImage.
 */
public interface IConverter {
	BufferedImage toImage(IVideoPicture picture);
}
