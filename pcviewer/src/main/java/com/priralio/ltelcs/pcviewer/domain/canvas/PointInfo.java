package com.priralio.ltelcs.pcviewer.domain.canvas;

/**
 * 학습 영역의 점 1개
 */
public class PointInfo {

	private int x;
	private int y;

	public PointInfo(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
