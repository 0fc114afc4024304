package app.callback;

public interface SessionInfoListener {
    void onSessionInfo(int code, String content, String otpMiddleToken, String user, String otpKey);
}
