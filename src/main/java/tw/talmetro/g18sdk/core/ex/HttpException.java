package tw.talmetro.g18sdk.core.ex;

/**
 * A response whose HTTP status is not 2xx.
 */
public class HttpException extends Exception {

    private final int code;

    public HttpException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
