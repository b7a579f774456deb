package com.priralio.ltelcs.pcviewer.host;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Map;

/**
 * Stand-in for the Java Plug-in's applet stub: the parameters of the page's applet tag, and an
 * applet context that is there (a click is only reported when it is) but does nothing.
 */
public class PageAppletStub implements AppletStub {

	private final Map<String, String> params;

	private final AppletContext context = (AppletContext) Proxy.newProxyInstance(PageAppletStub.class.getClassLoader(), new Class<?>[] {AppletContext.class}, (proxy, method, args) -> null);

	public PageAppletStub(Map<String, String> params) {
		this.params = params;
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return null;
	}

	public URL getCodeBase() {
		return null;
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public AppletContext getAppletContext() {
		return context;
	}

	public void appletResize(int width, int height) {
	}
}
