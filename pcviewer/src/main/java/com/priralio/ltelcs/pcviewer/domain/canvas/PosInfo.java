/*
 * Holds one shape ready for drawing on the video: its type, stroke width, parsed colour, text, a
 * list of point maps and a 3x3 transform matrix. Every field is filled through a setter and starts
 * null or zero.
 */
package com.priralio.ltelcs.pcviewer.domain.canvas;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;

/**
 * 영상 위에 그릴 도형 1건: 좌표 목록(x, y 및 텍스트의 width, height, radius)과 변환 행렬
 */
public class PosInfo {

	private String type;
	private int strokeWidth;
	private Color color;
	/**
	 * Each map holds x and y. Text shapes also carry width, height and radius, which the tracking
	 * test reads back.
	 */
	private List<HashMap<String, Object>> posList;
	private String text;
	/**
	 * Has a setter but no getter here, and the array is stored as passed.
	 */
	private float[] transformMatrix3x3;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public List<HashMap<String, Object>> getPosList() {
		return posList;
	}

	public void setPosList(List<HashMap<String, Object>> posList) {
		this.posList = posList;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTransformMatrix3x3(float[] transformMatrix3x3) {
		this.transformMatrix3x3 = transformMatrix3x3;
	}
}
