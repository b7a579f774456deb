package com.priralio.ltelcs.pcviewer.domain.canvas;

import java.util.List;

/**
 * 화면에서 받은 AR 메모 도형 목록 (JSON: {"shapes":[...]})
 */
public class PosDataInfo {

	private List<PointModel> shapes;

	public List<PointModel> getShapes() {
		return shapes;
	}
}
