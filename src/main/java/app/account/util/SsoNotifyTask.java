package app.account.util;

import com.dalraria.BaseLoginActivity;

/** Completes the SSO login with the redirect the browser returned. */
public class SsoNotifyTask implements Runnable {
    public final ApiClient client;
    public final BaseLoginActivity activity;
    public final String customerId;
    public final String redirectUri;

    public SsoNotifyTask(ApiClient client, BaseLoginActivity activity, String customerId, String redirectUri) {
        this.client = client;
        this.activity = activity;
        this.customerId = customerId;
        this.redirectUri = redirectUri;
    }

    @Override
    public void run() {
        client.ssoNotify(customerId, redirectUri, activity);
    }
}
