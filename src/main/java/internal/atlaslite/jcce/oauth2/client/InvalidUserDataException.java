package internal.atlaslite.jcce.oauth2.client;

import java.io.IOException;

/**
 * Exception for indicating that protocol-specific user data does not have the expected information.
 */
public class InvalidUserDataException extends IOException {

    /**
     * Creates a new exception with the specified user data parsing error message.
     * @param msg The parsing error message.
     */
    public InvalidUserDataException(String msg) {
        // Delegates with a null cause, so the exception carries only the message.
        this(msg, null);
    }

    /**
     * Creates a new exception with the specified parsing error message and potential root cause.
     * @param msg The parsing error message.
     * @param cause Optional root cause of the exception.
     */
    public InvalidUserDataException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Creates a new exception with the specified root cause data.
     * @param cause The root cause of the exception to wrap.
     */
    public InvalidUserDataException(Throwable cause) {
        // The message is taken from the cause as IOException does.
        super(cause);
    }
}
