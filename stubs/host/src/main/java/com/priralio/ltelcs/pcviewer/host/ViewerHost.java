package com.priralio.ltelcs.pcviewer.host;

import com.priralio.ltelcs.pcviewer.PCViewerApplet;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the host page: a browser page with the Java Plug-in. It creates the applet with
 * the name=value parameters of its command line, shows it in a window, calls init() and
 * start(), then takes each line of standard input as a call the page's script makes: a public
 * method that the applet itself declares and its arguments separated by spaces (the last one takes the rest of
 * the line, "null" passes null). Closing the window calls stop() and destroy().
 */
public class ViewerHost {

	public static void main(String[] args) throws Exception {
		Map<String, String> params = new HashMap<>();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			params.put(arg.substring(0, eq), arg.substring(eq + 1));
		}

		PCViewerApplet applet = new PCViewerApplet();
		applet.setStub(new PageAppletStub(params));

		JFrame frame = new JFrame("PC Viewer");
		SwingUtilities.invokeAndWait(() -> {
			frame.add(applet);
			frame.setSize(Integer.parseInt(params.get("width")), Integer.parseInt(params.get("height")));
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					applet.stop();
					applet.destroy();
					System.exit(0);
				}
			});
			frame.setVisible(true);
		});
		applet.init();
		applet.start();
		SwingUtilities.invokeLater(frame::validate);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null; ) {
			if (!line.isBlank()) {
				System.out.println(call(applet, line.trim()));
			}
		}
	}

	/** 페이지 스크립트의 호출 한 줄: 메서드 이름과 인자 */
	static Object call(PCViewerApplet applet, String line) {
		String[] nameAndRest = line.split(" ", 2);
		String rest = nameAndRest.length > 1 ? nameAndRest[1] : "";
		Method found = null;
		for (Method method : PCViewerApplet.class.getMethods()) {
			if (method.getDeclaringClass() == PCViewerApplet.class && method.getName().equals(nameAndRest[0]) && (found == null || method.getParameterCount() > found.getParameterCount())) {
				found = method;
			}
		}
		if (found == null) {
			return "no such method: " + nameAndRest[0];
		}
		Class<?>[] types = found.getParameterTypes();
		String[] tokens = types.length == 0 ? new String[0] : rest.split(" ", types.length);
		Object[] values = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			String token = i < tokens.length ? tokens[i] : "";
			if (types[i] == int.class) {
				values[i] = Integer.parseInt(token);
			} else if (types[i] == boolean.class) {
				values[i] = Boolean.parseBoolean(token);
			} else {
				values[i] = "null".equals(token) ? null : token;
			}
		}
		try {
			return found.invoke(applet, values);
		} catch (Exception e) {
			return e.getCause() != null ? e.getCause().toString() : e.toString();
		}
	}
}
