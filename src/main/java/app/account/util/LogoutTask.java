package app.account.util;

/** Signs the stored session out at the orchestrator. */
public class LogoutTask implements Runnable {
    public final ApiClient client;
    public final String signOutUrl;
    public final String token;
    public final String deviceId;

    public LogoutTask(ApiClient client, String signOutUrl, String token, String deviceId) {
        this.client = client;
        this.signOutUrl = signOutUrl;
        this.token = token;
        this.deviceId = deviceId;
    }

    @Override
    public void run() {
        client.signOut(signOutUrl, token, deviceId);
    }
}
