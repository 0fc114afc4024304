package app.callback;

public abstract class SettingsListenerAdapter implements SettingsListener {

    public void onDiagnosisDone(boolean pingOk, boolean tlsOk) {}
}
