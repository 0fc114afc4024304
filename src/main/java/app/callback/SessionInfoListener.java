package app.callback;

public interface SessionInfoListener {
    void onSessionInfo(int status, String sessionId, String csrfToken, String csrfTokenVerif, String csrfTokenAppData);
}
