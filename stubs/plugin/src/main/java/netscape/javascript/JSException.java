package netscape.javascript;

/**
 * Stand-in for the Java Plug-in's JSException: a failure inside a page function.
 */
public class JSException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
