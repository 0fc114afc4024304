package app.vpn;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.MessageValue;

import org.json.JSONObject;

import app.account.util.ApiClient;
import app.account.util.Logger;
import app.tunnel.TunnelState;
import core.prefs.AppPrefs;

/** While the tunnel is up, tells the orchestrator the session is alive and passes on what it asks for. */
public class HeartbeatTask implements Runnable {
    public final TunnelState listener;
    public final ApiClient client;

    public HeartbeatTask(TunnelState listener, Context appContext) {
        this.listener = listener;
        this.client = new ApiClient(appContext);
    }

    @Override
    public void run() {
        long interval = Long.parseLong(AppPrefs.getString("HEARTBEAT_INTERVAL", "30000"));
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(interval);
                ResponseResult r = client.heartbeat(listener.getToken(), listener.getPort());
                if (r.getCode() == 401) {
                    int reason = r.getInvalidReasonCode();
                    post(reason == 1 ? MessageValue.INVALID_TOKEN_CHANGE_PASSWORD : reason == 3 ? MessageValue.INVALID_TOKEN_FORCE_OFFLINE
                            : reason == 5 ? MessageValue.INVALID_TOKEN_LDAP_CHANGE : MessageValue.INVALID_TOKEN, "");
                    return;
                }
                JSONObject answer = ApiClient.parse(r.getContent());
                String action = answer.optString("action"), message = answer.optString("message");
                if ("disconnect".equals(action)) {
                    post(MessageValue.HEART_BEAT_DISCONNECT, message);
                    return;
                } else if ("reconnect".equals(action)) {
                    post(MessageValue.HEART_BEAT_RECONNECT, message);
                    return;
                } else if ("warning".equals(action)) {
                    post(MessageValue.HEART_BEAT_WARNING, message);
                }
            }
        } catch (InterruptedException e) {
            Logger.debug("heartbeat stopped");
        }
    }

    public void post(MessageValue value, String text) {
        Handler handler = listener.getHandler();
        if (handler != null) {
            Message msg = handler.obtainMessage(value.getValue(), text);
            handler.sendMessage(msg);
        }
    }
}
