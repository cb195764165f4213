// Stand-in for the host platform (kd.bos): the platform's runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private ErrorCode errorCode;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    static String format(ErrorCode errorCode, Object... args) {
        String m = errorCode == null ? null : errorCode.getMessage();
        return m != null && args != null && args.length > 0 ? String.format(m, args) : m;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
