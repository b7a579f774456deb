package com.priralio.ltelcs.pcviewer.common.applet.jsobject;

import com.google.gson.Gson;

public class AppletResultUtils {
	
	/**
	 * 정상 결과 정보를 만들어서 어플릿으로 보내준다.
	 * @param resVal
	 * @return 정상 결과 정보 string
	 */
	public static String buildResult(Object resVal) {
		AppletResult appletResult = new AppletResult();
		appletResult.setResVal(resVal);
		appletResult.setResCd(AppletResultConst.RES_CD_SUCCESS);
		// Gson leaves out null fields by default, so success JSON carries no errMsg key.
		return new Gson().toJson(appletResult);
	}
	
	/**
	 * 에러가 발생했을때, 에러 정보를 어플릿으로 보내 준다.
	 * @param resCd
	 * @param errMsg
	 * @return 에러정보
	 */
	public static String buildErrorResult(int resCd, String errMsg) {
		AppletResult appletResult = new AppletResult();
		appletResult.setResCd(resCd);
		appletResult.setErrMsg(errMsg);
		// resVal stays null and so is absent from the error JSON.
		return new Gson().toJson(appletResult);
	}
}
