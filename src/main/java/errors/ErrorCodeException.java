/*
 * Checked exception wrapping a cause together with an integer code returned by getCode.
 */
package errors;

public class ErrorCodeException extends Exception {
    private final int code;

    public ErrorCodeException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
