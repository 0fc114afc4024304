package app.callback;

public abstract class SettingsListenerAdapter implements SettingsListener {

    public void onFlagsChanged(boolean needsReconnect, boolean requiresLogout) {}
}
