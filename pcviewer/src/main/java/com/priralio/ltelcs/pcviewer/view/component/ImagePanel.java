package com.priralio.ltelcs.pcviewer.view.component;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * 빈 화면에 표시하는 이미지 패널 (패널 크기에 맞춰 그림)
 */
public class ImagePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private Image image;

	public ImagePanel(Image image) {
		this.image = image;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
	}
}
