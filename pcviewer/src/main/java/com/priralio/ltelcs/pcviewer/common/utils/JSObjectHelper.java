/*
 * Calls a named JavaScript function on the browser window hosting the applet and ignores any
 * exception, so a failed call has no effect.
 */
package com.priralio.ltelcs.pcviewer.common.utils;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

public class JSObjectHelper {

	public static void call(JApplet applet, String functionName, Object... parameters){
        try {
            JSObject win = JSObject.getWindow(applet);
            win.call(functionName, parameters);
        } catch (Exception e) {
        }
	}
}
