package com.priralio.ltelcs.pcviewer.common.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Raised when an error is found in data stream.
 */
public class StreamException extends RuntimeException {
    
	private static final long serialVersionUID = -6001803182751773551L;
	private Logger logger = LoggerFactory.getLogger(getClass());
    private String code;

    //~ Constructors ---------------------------------------------------------------------------

    /**
     * Constructs an <code>StreamException</code> with no specified detail message.
     */
    public StreamException() {
        super();
    }

    /**
     * Constructs an <code>StreamException</code> with the specified exception.
     *
     * @param exception The nested exception to be stored.
     */
    public StreamException(Exception exception) {
        // By Throwable(Throwable), the message becomes the cause's toString, or null when the
        // cause is null.
        super(exception);
    }

    public StreamException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Only this constructor sets code. After any other constructor, getCode returns null.
     */
    public StreamException(String message, String code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /**
     * Constructs an <code>StreamException</code> with the specified detail message.
     *
     * @param message The detail message.
     */
    public StreamException(String message) {
        super(message);
    }

    /**
     * Returns null unless built with the three-argument constructor.
     */
    public String getCode() {
        return this.code;
    }
}
