/*
 * Stand-in for the DingTalk open-auth SDK (com.android.dingtalk.openauth), which no registry serves.
 * Only the members the app calls. See stubs/README.md.
 */
package com.android.dingtalk.openauth;

import android.content.Context;
import android.content.Intent;

import java.security.SecureRandom;

public class DDAuthApiFactory {
    public static DDAuthApi createDDAuthApi(Context context, AuthLoginParam param) {
        return new DDAuthApi(context, param);
    }

    /**
     * The sign-in itself. The real SDK opens the DingTalk app, where the user approves; DingTalk then
     * returns to the app with an authorization code. This stand-in approves at once: it issues a fresh
     * code and hands it back to the app's launcher activity with the extras the app reads
     * (DingLoginState 1, AuthCode, state), or DingLoginState 0 with an error when the app id is missing.
     */
    public static class DDAuthApi {
        public final Context context;
        public final AuthLoginParam param;

        public DDAuthApi(Context context, AuthLoginParam param) {
            this.context = context;
            this.param = param;
        }

        public void authLogin() {
            Intent back = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            back.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            back.putExtra("state", param.state);
            if (param.appId == null || param.appId.isEmpty()) {
                back.putExtra("DingLoginState", 0);
                back.putExtra("error", "invalid appId");
            } else {
                byte[] random = new byte[16];
                new SecureRandom().nextBytes(random);
                StringBuilder code = new StringBuilder();
                for (byte b : random) {
                    code.append(String.format("%02x", b));
                }
                back.putExtra("DingLoginState", 1);
                back.putExtra("AuthCode", code.toString());
            }
            context.startActivity(back);
        }
    }
}
