package com.priralio.ltelcs.pcviewer.domain.canvas;

import java.util.List;

/**
 * 화면에서 받은 도형 1건: 종류, 선 굵기, 색(#rrggbb), 좌표(x, y, x, y ...), 텍스트
 */
public class PointModel {

	private String type;
	private int strokeWidth;
	private String color;
	private List<Integer> path;
	private String text;

	public String getType() {
		return type;
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	public String getColor() {
		return color;
	}

	public List<Integer> getPath() {
		return path;
	}

	public String getText() {
		return text;
	}
}
