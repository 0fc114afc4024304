package app.callback;

public interface SettingsListener {
    void onFlagsChanged(boolean needsReconnect, boolean requiresLogout);

    void onForceOffline();
    void onChangePasswordRequired();
    void onCancel();
    void onRetry();
}
