package com.priralio.ltelcs.pcviewer.common.utils;

/**
 * 좌표 계산 유틸
 */
public class MathUtil {

	/**
	 * 첫 번째 점에서 두 번째 점으로 향하는 각도 (radian, Graphics2D.rotate 기준)
	 */
	public static double getRotation(float x1, float y1, float x2, float y2) {
		return Math.atan2(y2 - y1, x2 - x1);
	}
}
