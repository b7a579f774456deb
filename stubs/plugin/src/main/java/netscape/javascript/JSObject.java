package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Stand-in for the Java Plug-in's JSObject (the page's window). A call to a page function
 * prints one line to standard output, e.g. "JS onLoadViewer(m1, 22000000)", and returns null.
 */
public class JSObject {

	private static final JSObject WINDOW = new JSObject();

	public static JSObject getWindow(Applet applet) {
		return WINDOW;
	}

	public Object call(String methodName, Object... args) {
		String argStr = args == null ? "" : Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", "));
		System.out.println("JS " + methodName + "(" + argStr + ")");
		return null;
	}
}
