package com.dalraria;

import android.app.Dialog;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.dalraria.entity.FilterConfig;
import com.dalraria.enums.ConnStatus;
import com.dalraria.enums.DisconnectReason;
import com.dalraria.enums.OrchActionReason;
import com.dalraria.service.RttService;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import app.account.ForceLogoutTask;
import app.account.MessageDialog;
import app.account.util.ApiClient;
import app.account.util.Logger;
import app.callback.ProfileResultListener;
import app.callback.ResponseDetailListener;
import app.callback.ResponseListener;
import app.callback.ValidateUserListener;
import app.tunnel.RttServiceConnection;
import app.tunnel.TunnelState;
import core.prefs.AppPrefs;

/** The main screen's connection logic: connect, disconnect and what the server asks for. */
public abstract class BaseMainActivity extends BaseActivity implements TunnelState, NavigationView.OnNavigationItemSelectedListener,
        ProfileResultListener, ResponseDetailListener, ResponseListener, ValidateUserListener {
    public static final int VPN_PERMISSION_REQUEST = 30001;
    public ConnStatus connStatus = ConnStatus.DISCONNECTION;
    public RttServiceConnection connManager;
    public ApiClient connPresenter;
    public NavigationView navigationView;
    public Dialog dialog;
    public boolean stopped;
    public boolean showErrorToast = true;
    public boolean autoReconnect;
    public boolean userInitiated;
    public boolean tunnelCheckPending;
    public boolean backPressedOnce;
    public Handler connectTimeoutHandler;
    public List<String> altCommAddrs = new ArrayList<>();
    public List<String> altDnsList = new ArrayList<>();
    public List<String> backupDnsList = new ArrayList<>();
    public List<String> excludedDomains = new ArrayList<>();
    public String displayName;
    public String authToken;
    public FilterConfig filterConfig = new FilterConfig();

    public abstract int getLayoutId();

    public abstract void initViews();

    public abstract void initMenuButton();

    public abstract void initListeners();

    public abstract void refreshNavMenu();

    public abstract void adjustLayout();

    public abstract void gotoLogin(boolean needSignOut);

    public abstract void updateStatusView(ConnStatus status);

    public abstract void clickConnect();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initViews();
        initMenuButton();
        refreshNavMenu();
        adjustLayout();
        initListeners();
        connManager = new RttServiceConnection(this, RttService.class, this);
        connPresenter = new ApiClient(this);
        updateStatusView(ConnStatus.DISCONNECTION);
        handleExtras(getIntent());
        connPresenter.checkVersion(AppPrefs.getString("AUTHURL", ""), AppPrefs.getString("CUSTOMERID", ""), this, null);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleExtras(intent);
    }

    /** What other screens ask the main screen to do. */
    public void handleExtras(Intent intent) {
        if (intent.hasExtra("ShowForceOfflineDlg")) {
            showForceOfflineDialog();
        } else if (intent.hasExtra("ShowChangePassDlg")) {
            showChangePasswordDialog();
        } else if (intent.hasExtra("ShowLdapChangeDlg")) {
            showLdapChangeDialog();
        } else if (intent.hasExtra("InvalidToken")) {
            handleLoginRequired(false);
        } else if (intent.hasExtra("OrchForceLogout") || intent.hasExtra("ChangePass")) {
            setConnStatus(ConnStatus.DISCONNECTION, false, false, null);
            AppPrefs.setLoggedIn(false);
            gotoLogin(false);
        }
    }

    @Override
    public void onDestroy() {
        connManager.stopAgent();
        super.onDestroy();
    }

    public void connect() {
        if (connStatus != ConnStatus.DISCONNECTION) {
            return;
        }
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            startActivityForResult(prepare, VPN_PERMISSION_REQUEST);
        } else {
            requestConnection();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VPN_PERMISSION_REQUEST && resultCode == RESULT_OK) {
            requestConnection();
        }
    }

    public void requestConnection() {
        stopped = false;
        autoReconnect = false;
        userInitiated = false;
        setConnStatus(ConnStatus.CONNECTING, false, false, null);
        connPresenter.requestConnInfo(AppPrefs.getString("CUSTOMERID", ""), AppPrefs.getString("AUTHURL", ""), this);
    }

    /** Cancels a connect in progress (whileConnecting) or takes the tunnel down. */
    public void stopConnection(boolean whileConnecting) {
        stopped = true;
        if (whileConnecting) {
            autoReconnect = true;
        }
        setConnStatus(ConnStatus.DISCONNECTION, true, false, DisconnectReason.NORMAL_DISCONNECT);
    }

    /** Moves the screen to status; leaving a session with notifyServer first tells the orchestrator. */
    public void setConnStatus(ConnStatus status, boolean notifyServer, boolean lastTry, DisconnectReason reason) {
        if (status == ConnStatus.DISCONNECTION && notifyServer && connStatus != ConnStatus.DISCONNECTION) {
            Logger.debug("disconnect " + reason + (lastTry ? " (last try)" : ""));
            updateStatusView(ConnStatus.DISCONNECTING);
            connPresenter.requestDisconnect(reason, this);
        } else {
            updateStatusView(status);
        }
    }

    public void logout() {
        userInitiated = true;
        if (connStatus == ConnStatus.DISCONNECTION) {
            gotoLogin(false);
            AppPrefs.setLoggedIn(false);
        } else {
            setConnStatus(ConnStatus.DISCONNECTION, true, false, DisconnectReason.NORMAL_DISCONNECT);
        }
    }

    /** The session is no longer valid: back to the login screen (with the invalid-token notice unless it was the upgrade dialog). */
    public void handleLoginRequired(boolean fromUpgradeDialog) {
        gotoLogin(!fromUpgradeDialog);
    }

    public void showChangePasswordDialog() {
        runOnUiThread(new ForceLogoutTask(this, 1, this));
    }

    public void showLdapChangeDialog() {
        runOnUiThread(new ForceLogoutTask(this, 2, this));
    }

    public void showForceOfflineDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new MessageDialog(this, R.string.force_offline_message);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(params);
        }
        dialog.setOnDismissListener(d -> handleLoginRequired(false));
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /** An automatic connect failed: no toast, but the next failure is shown. */
    public void handleErrorSilently() {
        Logger.debug("automatic connect failed");
        showErrorToast = true;
    }

    /** The orchestrator asked for a reconnect: connect again without toasts. */
    public void handleOrchAction(OrchActionReason reason) {
        Logger.info("reconnect asked by the orchestrator: " + reason);
        showErrorToast = false;
        clickConnect();
    }

    /** The filter's domains the tunnel must not carry. */
    public void applyFilter(String rawJson) {
        excludedDomains.clear();
        try {
            org.json.JSONArray domains = new org.json.JSONObject(rawJson).optJSONArray("excludeDomains");
            for (int i = 0; domains != null && i < domains.length(); i++) {
                excludedDomains.add(domains.getString(i));
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /** A filter without view and changeset is known by its address. */
    public String computeFilterVersion(String filterUrl) {
        return filterUrl;
    }

    public void notifyPopupShown(boolean isModal) {
        Logger.debug("upgrade dialog shown, forced: " + isModal);
    }
}
