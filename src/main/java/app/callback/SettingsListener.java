package app.callback;

public interface SettingsListener {
    void onFlagsChanged(boolean needsReconnect, boolean requiresLogout);

    void onStart();
    void onStop();
    void onCancel();
    void onRetry();
}
