/*
 * Carries a result value, code and error message that AppletResultUtils fills and serializes to
 * JSON with Gson.
 */
package com.priralio.ltelcs.pcviewer.common.applet.jsobject;

public class AppletResult {
	private Object resVal;
	/**
	 * Defaults to 0, which matches RES_CD_SUCCESS.
	 */
	private int resCd;
	private String errMsg;
	
	public Object getResVal() {
		return resVal;
	}
	public void setResVal(Object resVal) {
		this.resVal = resVal;
	}
	public int getResCd() {
		return resCd;
	}
	public void setResCd(int resCd) {
		this.resCd = resCd;
	}
	public String getErrMsg() {
		return errMsg;
	}
	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}	
}
