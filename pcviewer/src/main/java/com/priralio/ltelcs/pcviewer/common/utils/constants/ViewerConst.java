/*
 * Eight-digit result codes passed to the viewer event listener's onLoadViewer.
 * MediaController.init sends the success code, or the applet load error code for any failure that
 * is not a StreamException.
 */
package com.priralio.ltelcs.pcviewer.common.utils.constants;

public class ViewerConst {

	
	/** Initializing Code */
	public static final String INIT_CODE_SUCCESS 						= "22000000";
	public static final String INIT_CODE_PARAM_ERROR 					= "10100409";
	public static final String INIT_CODE_APPLET_LOAD_ERROR 				= "30000100";
	public static final String INIT_CODE_APPLET_STREAM_URL_PREPARE_TIMEOUT 	
																		= "10133001";
	public static final String INIT_CODE_APPLET_STREAM_URL_TOKEN_ERROR 	= "10133005";
	public static final String INIT_CODE_APPLET_STREAM_URL_NO_SESSION 	= "10133006";
	public static final String INIT_CODE_APPLET_STREAM_URL_INTF_ERROR 	= "10133999";

}
