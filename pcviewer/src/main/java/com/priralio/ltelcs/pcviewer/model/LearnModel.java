/*
 * Bundles what one learn sends on: a feature key, the source and dest names, the learn data and
 * the stroke bytes. The key, learn data and stroke bytes have setters.
 */
package com.priralio.ltelcs.pcviewer.model;

/**
 * SOC 서버로 보내는 학습 정보: feature key, 보내는 곳(source), 받는 곳(dest), 학습 데이터와 도형 정보
 */
public class LearnModel {

	private String key;

	private String source;

	private String dest;

	/**
	 * After a successful learn, the tests find this starting with the four ASCII bytes ARDT.
	 */
	private byte[] learnData;

	/**
	 * Holds UTF-8 text in which the tests find the shape type names, such as "rectangle".
	 */
	private byte[] strokeByteList;

	public LearnModel() {
	}

	/**
	 * Only this constructor sets source and dest, and neither has a setter. The no-argument form
	 * leaves both null for good.
	 */
	public LearnModel(String source, String dest) {
		this.source = source;
		this.dest = dest;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getSource() {
		return source;
	}

	public String getDest() {
		return dest;
	}

	public byte[] getLearnData() {
		return learnData;
	}

	public void setLearnData(byte[] learnData) {
		this.learnData = learnData;
	}

	public byte[] getStrokeByteList() {
		return strokeByteList;
	}

	public void setStrokeByteList(byte[] strokeByteList) {
		this.strokeByteList = strokeByteList;
	}
}
