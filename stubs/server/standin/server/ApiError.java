// Part of the backend stand-in used for tests and the start command (it stands in for the app's backend servers).
package standin.server;

/** An error answer: HTTP 200 with {"code": code, "msg": msg, "data": null}. */
public class ApiError extends Exception {
    public static final int TOKEN = 10006;      // token unknown or expired
    public static final int LOGIN = 20001;      // wrong account or password
    public static final int PARAM = 20002;      // bad parameter
    public static final int NEED_PHONE = 20020; // third-party login not bound to an account
    public static final int NO_PATH = 20404;    // unknown path

    private static final long serialVersionUID = 1L;
    public final int code;

    public ApiError(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public static ApiError param(String msg) {
        return new ApiError(PARAM, msg);
    }
}
