package app.callback;

public interface SettingsListener {
    void onDiagnosisDone(boolean pingOk, boolean tlsOk);

    void onForceOffline();
    void onChangePasswordRequired();
    void onCancel();
    void onRetry();
}
