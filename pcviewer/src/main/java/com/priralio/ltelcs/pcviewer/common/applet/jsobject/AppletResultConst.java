package com.priralio.ltelcs.pcviewer.common.applet.jsobject;

/**
 * 어플릿으로 보내는 결과 코드
 *
 */
public class AppletResultConst {
	// 성공
	public static int RES_CD_SUCCESS				= 0;		// 성공
	
	// 요청파라미터 오류(2XXX)
	public static int RES_CD_REQ_PARAM_ERROR		= 2000;		// 요청 파라미터 오류(함수명 미포함)
	/**
	 * Codes step by 100 inside a group, so the thousands digit gives the category (2 = request
	 * parameter).
	 */
	public static int RES_CD_REQ_PARAM_MANDATORY	= 2100;		// 요청 파라미터 누락 오류(특정 파라미터만 미입력)
	public static int RES_CD_REQ_PARAM_FORMAT		= 2200;		// 요청 파라미터 포맷 오류
	public static int RES_CD_REQ_PARAM_NOT_EXIST	= 2300;		// 요청 파라미터 내 값 오류
	
	// C모듈 방식 관련 오류, Applet Exception(3XXX)
	public static int RES_CD_DEV_SYS_ERROR			= 3000;		// 시스템 오류(기타)
	/**
	 * 3100 to 3400 refine the generic 3000 system error into connection and security cases.
	 */
	public static int RES_CD_DEV_SYS_UNKNOWN_HOST	= 3100;		// 연결 오류-Unkown 호스트
	public static int RES_CD_DEV_SYS_CONNECTION		= 3200;		// 연결 오류-connection
	public static int RES_CD_DEV_SYS_AUTHENTICATION	= 3300;		// 연결 오류-authentication
	public static int RES_CD_DEV_SYS_SECURITY		= 3400;		// Applet Security Exception
	
	// 공통 오류(4XXX)
	public static int RES_CD_LIFECYCLE_ERROR		= 4000;		// 라이프사이클 오류
	/**
	 * 4100 and 4200 refine the generic 4000 lifecycle error.
	 */
	public static int RES_CD_LIFECYCLE_NOT_STARTED	= 4100;		// start함수 미실행
	public static int RES_CD_INIT_MEDIA				= 4200;		// 미디어 초기화 실패(디바이스 존재 확인)	
	
	// 미디어 및 미디어 스토리지 오류(5XXX)
	public static int RES_CD_STORAGE_ERROR			= 5000;		// 미디어 스토리지 에러
	public static int RES_CD_STORAGE_NOT_ENOUGH		= 5100;		// 스토리지 공간 부족
	public static int RES_CD_STORAGE_LIMIT_OVER		= 5200;		// 스토리지 제한 용량 초과
	public static int RES_CD_STORAGE_INVALID_PATH	= 5300;		// 유효하지 않은 보관 경로
		
	//AUTH  error (6XXX)
	
	public static int RES_CD_AUTH_DUP_LOGIN			= 6100;		// 중복 로그인

	
	/**
	 * 7xxx codes describe media state; 7210 falls under 7200 as a finer no-media case.
	 */
	public static int RES_CD_DUPLICATE_MEDIA		= 7100;		// 미디어 오픈 중복
	public static int RES_CD_NO_SUCH_MEDIA			= 7200;		// 미디어 미오픈
	public static int RES_CD_NO_SELECT_MEDIA		= 7210;		// 미디어 미선택
	public static int RES_CD_STATUS_PLAYING			= 7310;		// 현재 상태 Playing 중 
	public static int RES_CD_STATUS_STOPPED			= 7320;		// 현재 상태 Stopping 중
	public static int RES_CD_STATUS_RECORDING		= 7330;		// 현재 상태 Recording 중
	public static int RES_CD_LOGIN_FAIL				= 8000;		// 로그인 실패
	//공통 오류( 9XXX)
	public static int RES_CD_ETC_UNKNOWN			= 9000;		// 기타 오류 ( 예상치 못한 오류)
	/**
	 * Five digits, so it sits outside the thousand-based grouping the other codes follow.
	 */
	public static int RES_CD_ARMEMO_ETC_UNKNOWN		= 90000;		// 기타 오류 ( 예상치 못한 오류)
}
