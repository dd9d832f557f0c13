package cn.com.brivotia.http;

/**
 * Why a request failed.
 */
public class ResponseError extends Exception {

    public enum Kind {
        /** No answer in time. */
        TIMEOUT,
        /** The server answered with an HTTP error. */
        SERVER,
        /** The server could not be reached. */
        NETWORK,
        /** The answer is not in the expected format. */
        PARSE
    }

    private final Kind kind;

    public ResponseError(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    public Kind getKind() {
        return kind;
    }
}
