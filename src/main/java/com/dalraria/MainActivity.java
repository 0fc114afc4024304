/*
 * Drives the main connection screen: it looks up and sizes the status widgets, wires the buttons,
 * drawer and timer, and redraws the screen for each connection state in updateStatusView.
 * Callbacks from background work arrive off the UI thread and are moved onto it with
 * runOnUiThread. MessageHandler turns numeric messages into status changes, speed and traffic
 * updates and server notices. A successful profile callback writes the agent config file, then
 * either reuses the cached filter and starts the agent or requests a new filter, whose result
 * lands in onResponseDetail. connStatus, the handlers and the traffic totals are shared across all
 * of these paths.
 */
package com.dalraria;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.account.util.DebugFlags;
import app.account.util.Logger;
import app.account.util.ToastHelper;
import app.account.parser.ResultParser;
import app.callback.CompleteListener;

import core.prefs.AppPrefs;

import com.dalraria.entity.FilterConfig;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.ConnStatus;
import com.dalraria.enums.DisconnectReason;
import com.dalraria.enums.MessageValue;
import com.dalraria.enums.NetworkType;
import com.dalraria.enums.OrchActionReason;
import com.dalraria.param.ValidateUserParam;
import com.dalraria.view.ArcImageView;
import com.dalraria.view.CircleView;
import com.dalraria.view.CustomStatusView;
import com.google.android.material.navigation.NavigationView;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements the hooks declared by BaseMainActivity (layout, views, listeners, menu, status view,
 * getters) and the result callbacks for the profile, filter, disconnect and user-validation
 * requests.
 */
public class MainActivity extends BaseMainActivity {
    /**
     * getHandler returns this same instance, and the handler refers to the activity only through a
     * weak reference.
     */
    public final Handler messageHandler = new MessageHandler(this);

    public CircleView circleView;
    public TextView statusText;
    public TextView downloadSpeedText;
    public TextView uploadSpeedText;
    public TextView wifiTrafficText;
    /**
     * Running WiFi byte total for the current connection. Each flow message's downByte is added
     * while WiFi is the active network, and the total is reset to 0 when the delayed switch into
     * the connected layout runs.
     */
    public double wifiTotalBytes;
    public TextView mobileTrafficText;
    /**
     * Running mobile byte total, kept the same way as wifiTotalBytes but only while the mobile
     * network is active.
     */
    public double mobileTotalBytes;
    public Chronometer timerChronometer;
    public ImageView downloadIcon;
    public ImageView uploadIcon;
    public ImageButton connectButton;
    public Button disconnectButton;
    public CustomStatusView customStatusView;
    public DrawerLayout drawerLayout;
    /**
     * Filled by onProfileResult and returned by getServerAddress.
     */
    public String sessionKey;
    public ArcImageView arcImageView;

    /**
     * Posts the 40-second "taking a long time" notice while CONNECTING. updateStatusView cancels
     * and clears it on every call, so the notice only appears if the status stays unchanged for
     * the whole wait.
     */
    public Handler delayedHandler;
    /**
     * Created in initViews and used for the 3-second delayed switch into the connected layout. It
     * is cleared only when the view goes to DISCONNECTION, which also drops a queued switch.
     */
    public Handler uiHandler;

    // disconnect重试次数
    public int disconnectTryTimes = 3;
    /**
     * Filled by onProfileResult and returned by getPort.
     */
    public Integer customerId;

    public LinearLayout warningLayout;
    /**
     * Static, so the last non-empty text from a HEART_BEAT_WARNING message is kept until a new one
     * replaces it. Tapping the banner shows it as a toast. updateStatusView hides the banner on
     * every call but does not clear this text.
     */
    public static String warningMessage = "";

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void initMenuButton() {
        // Toggles the start-side drawer: opens it when it is closed and closes it when it is open.
        final ImageButton btnShowMenu = (ImageButton) findViewById(R.id.btn_show_menu);
        btnShowMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!drawerLayout.isDrawerOpen(GravityCompat.START))
                    drawerLayout.openDrawer(GravityCompat.START);
                else
                    drawerLayout.closeDrawer(GravityCompat.START);
            }
        });
    }

    @Override
    public void initListeners() {
        // Handle navigation view item clicks here.
        navigationView.setNavigationItemSelectedListener(this);

        // The status ring reacts to taps only while CONNECTING, and a tap then cancels the attempt
        // with stopConnection(true). The disconnect button below uses false for an established
        // connection.
        customStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Disconnect when click the connecting round
                if (connStatus == ConnStatus.CONNECTING) {
                    stopConnection(true);
                }
            }
        });

        // Every tap calls connect whatever connStatus is; the button itself is visible only in the
        // DISCONNECTION layout.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connect();
            }
        });

        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored unless the connection is fully established, including the
                // 3-second window before connStatus becomes CONNECTION.
                if (connStatus == ConnStatus.CONNECTION) {
                    stopConnection(false);
                }
            }
        });

        // Replaces the default chronometer text with zero-padded HH:MM:SS built from the time
        // elapsed since the chronometer's base.
        timerChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                long mday = 3600 * 1000; //一小时的毫秒数
                long hour = 60 * 1000; //一分钟的毫秒数
                long minute = 1000; //一秒的毫秒数
                // Example: 3,725,000 ms gives h = 1, leaving 125,000 ms, so m = 2 and s = 5, shown
                // as 01:02:05. Hours are not capped, so 100 hours or more print three digits.
                long time = SystemClock.elapsedRealtime() - chronometer.getBase(); //获得传递过来的总时间
                int h = (int) (time / mday); //小时数

                //去掉小时部分的毫秒数
                time = time - (h * mday);

                int m = (int) (time / hour);//分钟数

                //计算秒数
                int s = (int) ((time - (m * hour)) / minute);
                //动态的更新UI
                chronometer.setText((h < 10 ? "0" + h : h) + ":"
                        + (m < 10 ? "0" + m : m) + ":"
                        + (s < 10 ? "0" + s : s));
            }
        });

        // Tapping the warning banner shows the text kept in warningMessage.
        warningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastHelper.showToast(MainActivity.this, warningMessage);
            }
        });
    }

    @Override
    public void initViews() {
        // Fills the view fields that initListeners, adjustLayout and updateStatusView dereference
        // without null checks, so it has to run before them.
        connectButton = (ImageButton) findViewById(R.id.connect_button);
        circleView = (CircleView) findViewById(R.id.circle);
        statusText = (TextView) findViewById(R.id.status_text);
        downloadSpeedText = (TextView) findViewById(R.id.down_speed_text);
        uploadSpeedText = (TextView) findViewById(R.id.up_speed_text);
        wifiTrafficText = (TextView) findViewById(R.id.wifi_traffic_text);
        mobileTrafficText = (TextView) findViewById(R.id.mobile_traffic_text);
        timerChronometer = (Chronometer) findViewById(R.id.timer);
        downloadIcon = (ImageView) findViewById(R.id.down_speed_icon);
        uploadIcon = (ImageView) findViewById(R.id.up_speed_icon);
        disconnectButton = (Button) findViewById(R.id.disconnect_button);
        customStatusView = (CustomStatusView) findViewById(R.id.customStatus);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Bound to the looper of the thread running initViews, so its delayed runnables run on
        // that thread.
        uiHandler = new Handler();
        arcImageView = (ArcImageView) findViewById(R.id.arcImageView);
        warningLayout = (LinearLayout) findViewById(R.id.warning_layout);
    }

    @Override
    public void refreshNavMenu() {
        // The sidebar flag is the string "1" or "0" that onValidateUser writes. Anything other
        // than "1", including a missing key, selects the plain menu. The menu is cleared first so
        // inflateMenu does not append a second copy of the items.
        if("1".equals(AppPrefs.getString("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0"))){
            navigationView.getMenu().clear(); //clear old inflated items.
            navigationView.inflateMenu(R.menu.activity_main_drawer_with_yellow_dot);
        }else{
            navigationView.getMenu().clear(); //clear old inflated items.
            navigationView.inflateMenu(R.menu.activity_main_drawer);
        }
    }

    @Override
    public void adjustLayout() {
        // Scales icons, margins and the status ring from the screen size in pixels. For a
        // 1080x1920 screen, bottomMargin = max(160, 40) = 160. The WiFi and mobile icons become
        // min(90, 160) = 90 px squares, the traffic texts get an 80 px bottom margin and the speed
        // texts get 1920 / 24 = 80.
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        ImageView wifiIcon = (ImageView) findViewById(R.id.wifi_icon);
        ImageView mobileIcon = (ImageView) findViewById(R.id.mobile_icon);

        ConstraintLayout.LayoutParams wifiLp = (ConstraintLayout.LayoutParams) wifiIcon.getLayoutParams();
        // The 40 px floor only takes effect on screens under 480 px tall, where height / 12 drops
        // below 40.
        int bottomMargin = Math.max(metrics.heightPixels / 12, 40);
        wifiLp.setMargins(wifiLp.leftMargin, wifiLp.topMargin, wifiLp.rightMargin, bottomMargin);
        wifiLp.width = wifiLp.height = Math.min(metrics.widthPixels / 12, metrics.heightPixels / 12);
        wifiIcon.requestLayout();

        ConstraintLayout.LayoutParams wifiTrafficLp = (ConstraintLayout.LayoutParams)wifiTrafficText.getLayoutParams();
        wifiTrafficLp.setMargins(wifiTrafficLp.leftMargin, wifiTrafficLp.topMargin, wifiTrafficLp.rightMargin, bottomMargin / 2);
        wifiTrafficText.requestLayout();

        ConstraintLayout.LayoutParams mobileLp = (ConstraintLayout.LayoutParams) mobileIcon.getLayoutParams();
        mobileLp.setMargins(mobileLp.leftMargin, mobileLp.topMargin, mobileLp.rightMargin, bottomMargin);
        mobileLp.width = mobileLp.height = Math.min(metrics.widthPixels / 12, metrics.heightPixels / 12);
        mobileIcon.requestLayout();

        ConstraintLayout.LayoutParams mobileTrafficLp = (ConstraintLayout.LayoutParams)mobileTrafficText.getLayoutParams();
        mobileTrafficLp.setMargins(mobileTrafficLp.leftMargin, mobileTrafficLp.topMargin, mobileTrafficLp.rightMargin, bottomMargin / 2);
        mobileTrafficText.requestLayout();

        ConstraintLayout.LayoutParams downLp = (ConstraintLayout.LayoutParams) downloadSpeedText.getLayoutParams();
        downLp.setMargins(downLp.leftMargin, downLp.topMargin, downLp.rightMargin, metrics.heightPixels / 24);
        downloadSpeedText.requestLayout();

        ConstraintLayout.LayoutParams upLp = (ConstraintLayout.LayoutParams) uploadSpeedText.getLayoutParams();
        upLp.setMargins(upLp.leftMargin, metrics.heightPixels / 24, upLp.rightMargin, upLp.bottomMargin);
        uploadSpeedText.requestLayout();

        // Two thirds of bottomMargin, e.g. 160 * 2 / 3 = 106. The arrow icons keep a 76:58
        // width-to-height ratio, so 106 gives a width of 8056 / 58 = 138 after integer division,
        // and the small per-network icons get 106 / 2 = 53.
        int leftIconHeight = bottomMargin * 2 / 3;

        ConstraintLayout.LayoutParams downIconLp = (ConstraintLayout.LayoutParams) downloadIcon.getLayoutParams();
        downIconLp.height = leftIconHeight;
        downIconLp.width = downIconLp.height * 76 / 58;
        downloadIcon.requestLayout();

        ConstraintLayout.LayoutParams upIconLp = (ConstraintLayout.LayoutParams) uploadIcon.getLayoutParams();
        upIconLp.height = leftIconHeight;
        upIconLp.width = downIconLp.width;
        uploadIcon.requestLayout();

        ImageView wifiDownIcon = (ImageView) findViewById(R.id.wifi_down_speed_icon);
        ConstraintLayout.LayoutParams wifiDownIconLp = (ConstraintLayout.LayoutParams) wifiDownIcon.getLayoutParams();
        wifiDownIconLp.height = leftIconHeight / 2;
        wifiDownIconLp.width = leftIconHeight / 2;
        wifiDownIcon.requestLayout();

        ImageView mobileDownIcon = (ImageView) findViewById(R.id.mobile_down_speed_icon);
        ConstraintLayout.LayoutParams mobileDownIconLp = (ConstraintLayout.LayoutParams) mobileDownIcon.getLayoutParams();
        mobileDownIconLp.height = leftIconHeight / 2;
        mobileDownIconLp.width = leftIconHeight / 2;
        mobileDownIcon.requestLayout();

        // One sixth of the shorter screen side, e.g. min(180, 320) = 180 for 1080x1920. Both ring
        // views get this radius and a box of twice the radius plus 2 dp. The connect button gets a
        // third of the diameter, 360 / 3 = 120.
        int progressRadius = Math.min(metrics.widthPixels / 6, metrics.heightPixels / 6);
        customStatusView.setProgressRadius(progressRadius);
        circleView.setProgressRadius(progressRadius);

        ConstraintLayout.LayoutParams customStatusLp = (ConstraintLayout.LayoutParams) customStatusView.getLayoutParams();
        customStatusLp.width = progressRadius * 2 + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
        customStatusLp.height = progressRadius * 2 + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
        customStatusView.requestLayout();

        ConstraintLayout.LayoutParams circleLp = (ConstraintLayout.LayoutParams) circleView.getLayoutParams();
        circleLp.width = progressRadius * 2 + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
        circleLp.height = progressRadius * 2 + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
        circleView.requestLayout();

        ConstraintLayout.LayoutParams connectBtnLp = (ConstraintLayout.LayoutParams) connectButton.getLayoutParams();
        connectBtnLp.height = connectBtnLp.width = progressRadius * 2 / 3;
        connectButton.requestLayout();

        // Screens 480 px tall or less get smaller text (2 px off the traffic texts, 4 px off the
        // speed texts) and lose the drawer header to make room. The new sizes are taken from the
        // current ones, so a second call would shrink the text again.
        if (metrics.heightPixels <= 480) {
            wifiTrafficText.setTextSize(TypedValue.COMPLEX_UNIT_PX, wifiTrafficText.getTextSize() - 2);
            mobileTrafficText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mobileTrafficText.getTextSize() - 2);
            downloadSpeedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, downloadSpeedText.getTextSize() - 4);
            uploadSpeedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, uploadSpeedText.getTextSize() - 4);

            View header = navigationView.getHeaderView(0);
            navigationView.removeHeaderView(header);
            navigationView.requestLayout();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each destination item opens its screen and closes the drawer, while logout leaves the
        // drawer as it is. The method returns true for every id, including ones not listed here.
        if (id == R.id.about_this_app) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), AboutActivity.class);
            startActivity(intent);
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (id == R.id.view_logs) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), LogActivity.class);
            startActivity(intent);
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (id == R.id.configuration) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), SettingTotalActivity.class);
            startActivity(intent);
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (id == R.id.logout) {
            logout();
        }
        return true;
    }

    /**
     * Static nested handler holding only a weak reference, so pending messages do not keep the
     * activity reachable. Messages that arrive after the activity is gone are dropped.
     */
    public static class MessageHandler extends Handler {
        public final WeakReference<MainActivity> activityRef;

        public MessageHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();

            if (activity != null) {
                //change connStatus
                if (msg.what < 8192) {
                    activity.setConnStatus(ConnStatus.fromInt(msg.what), true, false, DisconnectReason.EXCEPTION_AUTO_DISCONNECT);
                }
                //update flow
                else if (MessageValue.FLOWS.getValue().equals(msg.what) && ConnStatus.CONNECTION.equals(activity.connStatus)) {
                    // Bundle.getDouble yields 0.0 for a missing key, so an absent speed shows as
                    // zero.
                    Double down = msg.getData().getDouble("down");
                    Double up = msg.getData().getDouble("up");
                    activity.downloadSpeedText.setText(AppPrefs.formatSpeed(down));
                    activity.uploadSpeedText.setText(AppPrefs.formatSpeed(up));

                    //check tunnel connection status
                    Long status = msg.getData().getLong("status");
                    if (status == 1) {//set tunnel check flag
                        activity.tunnelCheckPending = true;
                        ToastHelper.showToast(activity, R.string.checkNetwork);
                    } else if (status < 0) {//disconnect
                        Logger.info(activity.getString(R.string.connLostWarn, status));
                        activity.setConnStatus(ConnStatus.DISCONNECTION, true, false, DisconnectReason.EXCEPTION_AUTO_DISCONNECT);
                        activity.tunnelCheckPending = false;
                    } else if (activity.tunnelCheckPending) {//tunnel check flag set, so query the tunnels
                        Pair<Integer, String> pair = AppPrefs.execAgentCommand("get_ltt_tunnels", activity);

                        // The tunnel counts as alive unless the command's exit code is 0 and its
                        // output lacks the tunnel counter header. A non-zero exit code therefore
                        // also clears the pending flag.
                        boolean isTunnelAlive = (pair.first == 0 && !pair.second.contains("Tunnel(txbytes/rxbytes/txpkts/rxpkts):")) ? false : true;
                        if (isTunnelAlive) {//tunnel alive, so clear flag
                            Logger.success(activity.getString(R.string.checkNetworkSuccess));
                            activity.tunnelCheckPending = false;
                            ToastHelper.cancel();
                        }
                    }

                    // Each flow's downByte is added to the total that matches the current network
                    // type. Other network types add nothing and leave both texts unchanged.
                    NetworkType networkType = DebugFlags.getNetworkType(activity.getApplicationContext());
                    if (NetworkType.WIFI.equals(networkType)) {
                        activity.wifiTotalBytes += msg.getData().getDouble("downByte");
                        activity.wifiTrafficText.setText(AppPrefs.formatTraffic(activity.wifiTotalBytes));
                    } else if (NetworkType.MOBILE.equals(networkType)) {
                        activity.mobileTotalBytes += msg.getData().getDouble("downByte");
                        activity.mobileTrafficText.setText(AppPrefs.formatTraffic(activity.mobileTotalBytes));
                    }

                    // Drops the connection when the shared network flag reports no connectivity
                    // while the status is still CONNECTION. This runs after the byte totals were
                    // already updated for this flow.
                    if (!DebugFlags.networkAvailable && activity.connStatus.equals(ConnStatus.CONNECTION)) {
                        ToastHelper.showToast(activity, R.string.connLostErr);
                        activity.setConnStatus(ConnStatus.DISCONNECTION, true, false, DisconnectReason.EXCEPTION_AUTO_DISCONNECT);
                    }
                } else if (MessageValue.ALL_DNS_FAIL.getValue().equals(msg.what)) {
                    ToastHelper.showToast(activity, R.string.allDnsFailed);
                }
                // invalid token
                else if (MessageValue.INVALID_TOKEN.getValue().equals(msg.what)) {
                    // Each of the four token cases disconnects with both flags false and no
                    // reason, then follows its own path: a login prompt, a password-change dialog,
                    // a forced-offline dialog or an LDAP-change dialog.
                    activity.setConnStatus(ConnStatus.DISCONNECTION, false, false, null);
                    activity.handleLoginRequired(false);
                }
                // invalid change passwrod token.
                else if (MessageValue.INVALID_TOKEN_CHANGE_PASSWORD.getValue().equals(msg.what)) {
                    activity.setConnStatus(ConnStatus.DISCONNECTION, false, false, null);
                    activity.showChangePasswordDialog();
                }
                // invalid force offline token.
                else if (MessageValue.INVALID_TOKEN_FORCE_OFFLINE.getValue().equals(msg.what)) {
                    activity.setConnStatus(ConnStatus.DISCONNECTION, false, false, null);
                    activity.showForceOfflineDialog();
                }
                // invalid ldap change token.
                else if (MessageValue.INVALID_TOKEN_LDAP_CHANGE.getValue().equals(msg.what)) {
                    activity.setConnStatus(ConnStatus.DISCONNECTION, false, false, null);
                    activity.showLdapChangeDialog();
                }
                //heart beat api disconnect
                else if (MessageValue.HEART_BEAT_DISCONNECT.getValue().equals(msg.what)) {
                    // An empty payload picks the title-only toast and any other text picks the
                    // fuller message; the payload text itself is not displayed.
                    if (TextUtils.isEmpty(msg.obj.toString())) {
                        ToastHelper.showToast(activity, R.string.orchestratorDisconnectTitle);
                    } else {
                        ToastHelper.showToast(activity, R.string.orchestratorDisconnect);
                    }
                    // The reconnect case below passes ORCH_NOTIFY_RECONNECT instead. That is the
                    // reason onResponse checks before calling handleOrchAction.
                    activity.setConnStatus(ConnStatus.DISCONNECTION, true, false, DisconnectReason.ORCH_NOTIFY_DISCONNECT);
                }
                //heart beat api reconnect
                else if (MessageValue.HEART_BEAT_RECONNECT.getValue().equals(msg.what)) {
                    if (TextUtils.isEmpty(msg.obj.toString())) {
                        ToastHelper.showToast(activity, R.string.orchestratorReconnectTitle);
                    } else {
                        ToastHelper.showToast(activity, R.string.orchestratorReconnect);
                    }
                    activity.setConnStatus(ConnStatus.DISCONNECTION, true, false, DisconnectReason.ORCH_NOTIFY_RECONNECT);
                }
                //heart beat api warning
                else if (MessageValue.HEART_BEAT_WARNING.getValue().equals(msg.what)) {
                    // An empty warning is ignored and leaves both the banner and the stored text
                    // unchanged.
                    String message = msg.obj.toString();
                    if (!TextUtils.isEmpty(message)) {
                        warningMessage = message;
                        activity.warningLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public Handler getHandler() {
        return messageHandler;
    }

    /**
     * Returns the session key field that onProfileResult fills.
     */
    @Override
    public String getServerAddress() {
        return sessionKey;
    }

    /**
     * Returns the customerId field that onProfileResult fills.
     */
    @Override
    public Integer getPort() {
        return customerId;
    }

    @Override
    public FilterConfig getFilterConfig() {
        return filterConfig;
    }

    @Override
    public void gotoLogin(boolean needSignOut) {
        // NeedSignOut is always set to true, while needSignOut only controls the extra
        // InvalidToken = "1". The activity finishes after starting the login screen, so it is not
        // left on the back stack.
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), LoginActivity.class);

        if (needSignOut) {
            intent.putExtra("InvalidToken", "1");
        }

        intent.putExtra("NeedSignOut", true);

        startActivity(intent);
        MainActivity.this.finish();
    }

    @Override
    public void onBackPressed() {
        // With the drawer closed, leaving takes two presses: the first only shows a hint and sets
        // backPressedOnce, and the second disconnects normally before the default back handling.
        // Any updateStatusView call clears the flag, so a status change in between restarts the
        // sequence.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (!backPressedOnce) {
                ToastHelper.showToast(MainActivity.this, R.string.pressTwiceQuit);
                backPressedOnce = true;
            } else {
                setConnStatus(ConnStatus.DISCONNECTION, true, false, DisconnectReason.NORMAL_DISCONNECT);
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onResponseDetail(final ResponseResult resultDto, final String newFilterVersion, final String filterUrl) {
        // Handles the filter download result on the UI thread and does nothing once stopped is
        // set. On code 0 with parsable content it stores the version and the MD5 of the content,
        // applies the filter and starts the agent. These stored values are what onProfileResult
        // compares next time to skip the download.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }

                Logger.debug("doWithFilterResult resultDto:" + resultDto);
                int resultCode = resultDto.getCode();
                String errorInfo = resultDto.getContent();

                if (0 == resultCode) {
                    // If the content fails to parse, the request counts as failed even though the
                    // server returned code 0.
                    if (filterConfig.parseJsonToObj(errorInfo)) {
                        AppPrefs.putString("FILTERVERSION", newFilterVersion);
                        AppPrefs.putString("MD5SALT", AppPrefs.md5(errorInfo));

                        applyFilter(filterConfig.getRawJson());
                        connManager.startAgent();
                    } else {
                        setConnStatus(ConnStatus.DISCONNECTION, false, false, null);
                        if (showErrorToast) {
                            String filterText = getResources().getString(R.string.filterText);
                            String fmtString = getResources().getString(R.string.requestFailErr, filterText);
                            ToastHelper.showToast(MainActivity.this, fmtString);
                        } else {
                            handleErrorSilently();
                        }
                    }
                } else {// resultCode != 0
                    // 401 reason codes: 1 opens the password-change dialog, 3 the forced-offline
                    // dialog and 5 the LDAP-change dialog, and any other code goes to
                    // handleLoginRequired. This path does not call setConnStatus itself.
                    if (resultDto.has401()) {
                        int reasonCode = resultDto.getInvalidReasonCode();
                        if (reasonCode == 1) {
                            showChangePasswordDialog();
                        }
                        // forceOffline
                        else if (reasonCode == 3) {
                            showForceOfflineDialog();
                        }
                        else if (reasonCode == 5) {
                            showLdapChangeDialog();
                        } else {
                            handleLoginRequired(false);
                        }
                    } else {
                        setConnStatus(ConnStatus.DISCONNECTION, false, false, null);

                        if (showErrorToast) {
                            // Shows the numeric result code in the same message format that the
                            // parse-failure case fills with the filter label.
                            String filterText = String.format("%d", resultCode);
                            String fmtString = getResources().getString(R.string.requestFailErr, filterText);
                            ToastHelper.showToast(MainActivity.this, fmtString);
                        } else {
                            handleErrorSilently();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onResponse(final ResponseResult resultDto) {
        // Handles the disconnect request result. A 401 forces the disconnected view and shows the
        // reason dialog, using the same code mapping as above, and skips the retry and navigation
        // logic below.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("doWithDisconnectResult resultDto:" + resultDto);
                int resultCode = resultDto.getCode();
                String errorInfo = resultDto.getContent();
                boolean isHandled = false;

                if (resultDto.has401()) {
                    isHandled = true;
                    updateStatusView(ConnStatus.DISCONNECTION);
                    int reasonCode = resultDto.getInvalidReasonCode();
                    if (reasonCode == 1) {
                        showChangePasswordDialog();
                    }
                    // forceOffline
                    else if (reasonCode == 3) {
                        showForceOfflineDialog();
                    }
                    else if (reasonCode == 5) {
                        showLdapChangeDialog();
                    } else {
                        handleLoginRequired(false);
                    }
                }
                if (!isHandled) {
                    // Code 0 completes the disconnect. Other codes are retried through
                    // setConnStatus while disconnectTryTimes lasts: starting from 3, the first two
                    // failures pass false as the third argument, and the third passes true as the
                    // counter reaches 0. A fourth failure just forces the disconnected view, and
                    // entering CONNECTION resets the counter to 3.
                    if (0 == resultCode) {
                        updateStatusView(ConnStatus.DISCONNECTION);
                    } else {
                        if (disconnectTryTimes > 0) {
                            Logger.debug("main disconnect err: code-" + resultCode + " errorInfo-" + errorInfo + " disconnectTryTimes-" + disconnectTryTimes);
                            disconnectTryTimes--;
                            setConnStatus(ConnStatus.DISCONNECTION, true, disconnectTryTimes == 0, resultDto.getReason());

                        } else {
                            updateStatusView(ConnStatus.DISCONNECTION);
                        }
                    }

                    // A user-initiated disconnect that ended in DISCONNECTION returns to the login
                    // screen and marks the user as logged out.
                    if (userInitiated && ConnStatus.DISCONNECTION == connStatus) {
                        gotoLogin(false);
                        AppPrefs.setLoggedIn(false);
                    }
                    // auto reconnect cause by orch api notify
                    if (!userInitiated && ConnStatus.DISCONNECTION == connStatus
                            && DisconnectReason.ORCH_NOTIFY_RECONNECT.equals(resultDto.getReason())) {
                        handleOrchAction(OrchActionReason.ORCH_NOTIFY);
                    }
                }
            }
        });
    }

    @Override
    public void onProfileResult(final ResponseResult resultDto, final Integer customerNo, final String commAddr, final Integer cpeId, final Integer orchId, final String filterUrl, final String sessionKey, final Integer customerId, final String filterViewName
            ,final Integer filterChangeset, final String countryNo, final JSONArray backupCommAddrs, final JSONArray altCommAddrs, final boolean filterViewNamed, final String authToken, final String nickname, final JSONArray altDnsList2, final JSONArray backupDnsList2) {
        // Handles the connection-profile result. On success, with customerNo, commAddr, cpeId and
        // orchId all present, it records the session fields, writes the agent config, refills the
        // address and DNS lists, and chooses between the cached filter and a new download.
        // Failures disconnect and report by code, except HTTP 502, which sends the profile request
        // again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("doWithConnResult resultDto:" + resultDto);
                int resultCode = resultDto.getCode();
                String errorInfo = resultDto.getContent();

                if (0 == resultCode) {
                    // The stopped check applies only to a successful result; error codes are still
                    // reported after a stop.
                    if (stopped) {
                        return;
                    }

                    Logger.success(getString(R.string.protectionEnabled));

                    String userName = (AppPrefs.isThirdPartyLogin()) ?
                            AppPrefs.getString("THIRD_PARTY_USER", "") :
                            AppPrefs.getString("USERNAME", "");
                    String storedCustomerId = AppPrefs.getString("CUSTOMERID", "");
                    String customerIdStr = AppPrefs.getString("CUSTOMERIDSTR", "");
                    // Shows the plain id when both stored ids match, and otherwise both, e.g.
                    // "abc(1234)".
                    String customerIdView = customerIdStr.equals(storedCustomerId) ? customerIdStr : customerIdStr + "(" + storedCustomerId + ")";
                    Logger.info(getString(R.string.customerInfo, userName, customerIdView, countryNo.toUpperCase()));

                    if(null != customerNo && null != commAddr && null != cpeId && null != orchId) {
                        MainActivity.this.authToken = authToken;
                        MainActivity.this.displayName = nickname;
                        // The DNS lists are emptied here and refilled only after the config file
                        // is closed, so a write failure leaves them empty.
                        MainActivity.this.altDnsList.clear();
                        MainActivity.this.backupDnsList.clear();
                        MainActivity.this.customerId = customerId;
                        MainActivity.this.sessionKey = sessionKey;

                        AppPrefs.putString("CPEID", "" + cpeId);

                        try {
                            // Overwrites cpeagent.conf in the app files directory with key=value
                            // lines, each ending in the platform line separator. There is one
                            // orchid, cpeid, customerid and commaddr line, plus one bakcommaddr
                            // line per backup address in array order.
                            FileWriter fileWriter = new FileWriter(getFilesDir().getAbsolutePath() + "/cpeagent.conf");
                            String end=System.getProperty("line.separator");
                            fileWriter.write("orchid=" + orchId + end);
                            fileWriter.write("cpeid=" + cpeId + end);
                            fileWriter.write("customerid=" + customerNo + end);

                            MainActivity.this.altCommAddrs.clear();
                            fileWriter.write("commaddr=" + commAddr + end);
                            if (null != backupCommAddrs && backupCommAddrs.length() > 0) {
                                for(int i = 0; i < backupCommAddrs.length(); i++){
                                    String backupCommAddr = backupCommAddrs.get(i).toString();
                                    fileWriter.write("bakcommaddr=" + backupCommAddr + end);
                                }
                            }

                            // Alternate addresses go only into the in-memory list, not into the
                            // config file.
                            if (null != altCommAddrs && altCommAddrs.length() > 0) {
                                for(int i = 0; i < altCommAddrs.length(); i++){
                                    String addr = altCommAddrs.get(i).toString();
                                    MainActivity.this.altCommAddrs.add(addr);
                                }
                            }

                            fileWriter.flush();
                            fileWriter.close();

                            String altDns;
                            if (altDnsList2 != null && altDnsList2.length() > 0) {
                                for (int j = 0; j < altDnsList2.length(); j++) {
                                    altDns = altDnsList2.get(j).toString();
                                    MainActivity.this.altDnsList.add(altDns);
                                }
                            }
                            String backupDns;
                            if (backupDnsList2 != null && backupDnsList2.length() > 0) {
                                for (int j = 0; j < backupDnsList2.length(); j++) {
                                    backupDns = backupDnsList2.get(j).toString();
                                    MainActivity.this.backupDnsList.add(backupDns);
                                }
                            }

                            Logger.info(getString(R.string.downloadFilter));

                            // The filter is reused only when the MD5 of the current raw filter
                            // JSON equals the stored MD5SALT and the new version string is
                            // non-empty and equals FILTERVERSION. onResponseDetail writes both
                            // values after a successful download, and any mismatch leads to
                            // requestFilter.
                            String newMd5Salt = AppPrefs.md5(filterConfig.getRawJson());
                            String storedMd5Salt = AppPrefs.getString("MD5SALT", "");

                            String newFilterVersion;
                            // With both the view name and the changeset present, the version is
                            // "/" + name + "/" + changeset, e.g. "/default/42". If either is null,
                            // it comes from computeFilterVersion on the filter URL.
                            if (filterViewName == null || filterChangeset == null) {
                                newFilterVersion = computeFilterVersion(filterUrl);
                            } else {
                                newFilterVersion = "/" +filterViewName +"/"+filterChangeset.toString();
                            }
                            String storedFilterVersion = AppPrefs.getString("FILTERVERSION", "");

                            //Check the filter config is changed or not since the last connection
                            if (!newMd5Salt.isEmpty() && newMd5Salt.equals(storedMd5Salt) && newFilterVersion != null && !newFilterVersion.isEmpty() && newFilterVersion.equals(storedFilterVersion)) {
                                Logger.info(getString(R.string.filterToDevice));
                                applyFilter(filterConfig.getRawJson());

                                // stopped is checked again after applyFilter, so the agent is not
                                // started if the flag is set by then.
                                if(stopped) {
                                    return;
                                }

                                connManager.startAgent();//start cpeAgent
                            } else {//get new filter
                                Logger.info(getString(R.string.filterToCC));
                                connPresenter.requestFilter(newFilterVersion, filterUrl, MainActivity.this);
                            }
                        } catch (IOException | JSONException| ClassCastException e) {
                            // An I/O, JSON or cast error while writing the config or reading the
                            // arrays disconnects. The details are logged only when error toasts
                            // are enabled.
                            setConnStatus(ConnStatus.DISCONNECTION, false, false, null);

                            if (showErrorToast) {
                                Logger.error(e.getMessage());
                                Logger.error(String.valueOf(backupCommAddrs));
                                ToastHelper.showToast(MainActivity.this, R.string.initErr);
                            } else {
                                handleErrorSilently();
                            }
                        }
                    }
                    else {
                        // Missing any of the four required values counts as a failed profile
                        // request.
                        setConnStatus(ConnStatus.DISCONNECTION, false, false, null);
                        if (showErrorToast) {
                            ToastHelper.showToast(MainActivity.this, R.string.requestConnInfoFailErr);
                        } else {
                            handleErrorSilently();
                        }
                    }
                } else {
                    // Each known transport failure disconnects and shows its own toast, or calls
                    // handleErrorSilently when toasts are off.
                    if (resultCode == AuthStatus.UNKNOWNHOST.getValue()) {
                        setConnStatus(ConnStatus.DISCONNECTION, false, false, null);
                        if (showErrorToast) {
                            ToastHelper.showToast(MainActivity.this, R.string.connRefused);
                        } else {
                            handleErrorSilently();
                        }
                    } else if (resultCode == AuthStatus.CONNECTERROR.getValue()) {
                        setConnStatus(ConnStatus.DISCONNECTION, false, false, null);
                        if (showErrorToast) {
                            ToastHelper.showToast(MainActivity.this, R.string.cannotConn);
                        } else {
                            handleErrorSilently();
                        }
                    } else if (resultCode == AuthStatus.JSONERROR.getValue()) {
                        setConnStatus(ConnStatus.DISCONNECTION, false, false, null);
                        if (showErrorToast) {
                            ToastHelper.showToast(MainActivity.this, R.string.requestConnInfoFailErr);
                        } else {
                            handleErrorSilently();
                        }
                    } else if (resultCode == AuthStatus.TIMEOUT.getValue()) {
                        setConnStatus(ConnStatus.DISCONNECTION, false, false, null);
                        if (showErrorToast) {
                            ToastHelper.showToast(MainActivity.this, R.string.connRequestTimeout);
                        } else {
                            handleErrorSilently();
                        }
                    } else if (resultCode == HttpURLConnection.HTTP_BAD_GATEWAY) {
                        // HTTP 502 is not reported and does not change the status. The profile is
                        // requested again with the stored customer id and auth URL, so repeated
                        // 502 responses repeat the request each time.
                        String orchesratorUrl = AppPrefs.getString("AUTHURL", "");
                        String storedCustomerId = AppPrefs.getString("CUSTOMERID", "");
                        connPresenter.requestConnInfo(storedCustomerId, orchesratorUrl, MainActivity.this);
                    } else {
                        // Any other code disconnects first. A 401 then uses the same reason
                        // mapping as the other callbacks. Otherwise the server's error text is
                        // shown when present, or else the formatted code with an empty detail.
                        setConnStatus(ConnStatus.DISCONNECTION, false, false, null);
                        // 401 error
                        if (resultDto.has401()) {
                            int reasonCode = resultDto.getInvalidReasonCode();
                            if (reasonCode == 1) {
                                showChangePasswordDialog();
                            }
                            // forceOffline
                            else if (reasonCode == 3) {
                                showForceOfflineDialog();
                            }
                            else if (reasonCode == 5) {
                                showLdapChangeDialog();
                            } else {
                                handleLoginRequired(false);
                            }
                        } else if (showErrorToast) {
                            String requestConnInfoFailErrFmt = getResources().getString(R.string.requestConnInfoFailErrFmt);

                            if (!TextUtils.isEmpty(errorInfo)) {
                                ToastHelper.showToast(MainActivity.this, errorInfo);
                            } else {
                                ToastHelper.showToast(MainActivity.this, String.format(requestConnInfoFailErrFmt, resultCode, ""));
                            }
                        } else {
                            handleErrorSilently();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void updateStatusView(final ConnStatus eStatus) {
        // Redraws the screen for a status; DISCONNECTION, CONNECTING and DISCONNECTING are written
        // to connStatus at once. Each call first clears the back-press flag and both connect
        // timers and makes the shared widgets visible, so each branch only sets what differs.
        Logger.debug("Current status " + connStatus + ", change UI status " + eStatus.toString());
        backPressedOnce = false;

        warningLayout.setVisibility(View.INVISIBLE);

        if (null != connectTimeoutHandler) {
            connectTimeoutHandler.removeCallbacksAndMessages(null);
            connectTimeoutHandler = null;
        }

        if (null != delayedHandler) {
            delayedHandler.removeCallbacksAndMessages(null);
            delayedHandler = null;
        }

        downloadSpeedText.setVisibility(View.VISIBLE);
        uploadSpeedText.setVisibility(View.VISIBLE);
        downloadIcon.setVisibility(View.VISIBLE);
        uploadIcon.setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.wifi_down_speed_icon)).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.mobile_down_speed_icon)).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.arrow_icon)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.traffic_text)).setVisibility(View.INVISIBLE);
        final ImageView wifiIcon = (ImageView) findViewById(R.id.wifi_icon);
        final ImageView mobileIcon = (ImageView) findViewById(R.id.mobile_icon);
        wifiIcon.setVisibility(View.VISIBLE);
        mobileIcon.setVisibility(View.VISIBLE);
        wifiTrafficText.setVisibility(View.VISIBLE);
        mobileTrafficText.setVisibility(View.VISIBLE);

        // Disconnected layout: shows the connect button, blanks the speeds and traffic, dims the
        // arrows to alpha 45 and stops the agent. It also drops pending UI runnables, including a
        // queued switch to the connected layout.
        if (ConnStatus.DISCONNECTION.equals(eStatus)) {
            connStatus = eStatus;
            connectButton.setVisibility(View.VISIBLE);
            statusText.setText(R.string.notActivated);
            circleView.setVisibility(View.VISIBLE);
            timerChronometer.setVisibility(View.INVISIBLE);
            disconnectButton.setVisibility(View.INVISIBLE);
            downloadSpeedText.setText(R.string.speedNaN);
            uploadSpeedText.setText(R.string.speedNaN);
            wifiTrafficText.setText(R.string.trafficNaN);
            mobileTrafficText.setText(R.string.trafficNaN);
            downloadIcon.setImageAlpha(45);
            uploadIcon.setImageAlpha(45);
            timerChronometer.stop();
            customStatusView.setVisibility(View.INVISIBLE);
            connManager.stopAgent();//stop cpeAgent

            arcImageView.setEnableAnimator(false);
            uiHandler.removeCallbacksAndMessages(null);
        } else if (ConnStatus.CONNECTING.equals(eStatus)) {
            connStatus = eStatus;
            connectButton.setVisibility(View.INVISIBLE);
            statusText.setText(R.string.connecting);
            circleView.setVisibility(View.INVISIBLE);
            timerChronometer.setVisibility(View.INVISIBLE);
            disconnectButton.setVisibility(View.INVISIBLE);
            downloadSpeedText.setText(R.string.speedNaN);
            uploadSpeedText.setText(R.string.speedNaN);
            wifiTrafficText.setText(R.string.trafficNaN);
            mobileTrafficText.setText(R.string.trafficNaN);
            downloadIcon.setImageAlpha(45);
            uploadIcon.setImageAlpha(45);
            customStatusView.setVisibility(View.VISIBLE);
            customStatusView.startLoading();
            timerChronometer.stop();

            // If no later status change arrives within 60 s, the attempt is abandoned with a
            // timeout toast, and a notice appears at 40 s. The next updateStatusView call cancels
            // both.
            connectTimeoutHandler = new Handler();
            connectTimeoutHandler.postDelayed(new Runnable() {
                public void run() {
                    ToastHelper.showToast(MainActivity.this, R.string.connTimeout);
                    setConnStatus(ConnStatus.DISCONNECTION, false, false, null);
                }
            }, 60 * 1000);

            delayedHandler = new Handler();
            delayedHandler.postDelayed(new Runnable() {
                public void run() {
                    ToastHelper.showToast(MainActivity.this, R.string.connectLongTime);
                }
            }, 40 * 1000);
        } else if (ConnStatus.CONNECTION.equals(eStatus) && !connStatus.equals(eStatus)) {
            ToastHelper.cancel();
            connectButton.setVisibility(View.INVISIBLE);
            statusText.setText(R.string.activated);
            circleView.setVisibility(View.VISIBLE);
            downloadSpeedText.setText(R.string.speedNaN);
            uploadSpeedText.setText(R.string.speedNaN);
            wifiTrafficText.setText(R.string.trafficNaN);
            mobileTrafficText.setText(R.string.trafficNaN);

            // Restores the disconnect retry budget for this connection.
            disconnectTryTimes = 3;
            customStatusView.loadSuccess();
            // After the success animation, the runnable starts the timer from zero, shows the
            // disconnect button, restores full arrow alpha and zeroes both traffic totals. Only
            // then does it mark the status as CONNECTION.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    customStatusView.setVisibility(View.INVISIBLE);
                    timerChronometer.setBase(SystemClock.elapsedRealtime());
                    timerChronometer.setVisibility(View.VISIBLE);
                    timerChronometer.start();
                    disconnectButton.setVisibility(View.VISIBLE);
                    downloadIcon.setImageAlpha(255);
                    uploadIcon.setImageAlpha(255);
                    connStatus = ConnStatus.CONNECTION;
                    wifiTotalBytes = 0;
                    mobileTotalBytes = 0;
                    downloadSpeedText.setText(R.string.speedZero);
                    uploadSpeedText.setText(R.string.speedZero);
                    wifiTrafficText.setText(R.string.trafficZero);
                    mobileTrafficText.setText(R.string.trafficZero);
                }
            }, 3000);

            // With autoReconnect set, a disconnect is requested right after the connected layout
            // has been scheduled.
            if (autoReconnect) {
                setConnStatus(ConnStatus.DISCONNECTION, false, false, null);
            }
        } else if (ConnStatus.DISCONNECTING.equals(eStatus)) {
            // Disconnecting layout: stops the agent and shows the loading ring until the
            // disconnect result reaches onResponse.
            connStatus = eStatus;
            connManager.stopAgent();//stop cpeAgent
            connectButton.setVisibility(View.INVISIBLE);
            customStatusView.setVisibility(View.VISIBLE);
            customStatusView.startLoading();
            timerChronometer.setVisibility(View.INVISIBLE);
            disconnectButton.setVisibility(View.INVISIBLE);
            statusText.setText(R.string.disconnecting);
            circleView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void clickConnect() {
        // Runs the connect button's click listener, which calls connect, as if the button had been
        // tapped.
        connectButton.performClick();
    }

    @Override
    public String getUsername() {
        // Returns the nickname stored from the profile result.
        return displayName;
    }

    @Override
    public ConnStatus getConnStatus() {
        return connStatus;
    }

    @Override
    public List<String> getAltDnsList() {
        // Returns the live list, not a copy; onProfileResult clears and refills it in place.
        return altDnsList;
    }

    @Override
    public List<String> getBackupDnsList() {
        // Returns the live list, which onProfileResult also clears and refills in place.
        return backupDnsList;
    }

    @Override
    public String getToken() {
        // Returns the token stored from the profile result.
        return authToken;
    }
    @Override
    public void onValidateUser(final int code, final String authUrl, final String customerId, final boolean forceUpgrade, final String description,
                  final String newVersion, final String downloadUrl, final boolean isLowVersion, final ValidateUserParam validateUserParam){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ResultParser's flags decide whether to mark the sidebar and whether to pop up an
                // update dialog, and a missing key counts as false. The sidebar flag is saved so
                // refreshNavMenu later inflates the same menu.
                Map<String, Boolean> flag = ResultParser.parse(newVersion, forceUpgrade);
                boolean showDots = flag.containsKey("ShowYellowDot") ? flag.get("ShowYellowDot") : false;
                boolean popupDlg = flag.containsKey("PopupDlg") ? flag.get("PopupDlg") : false;
                if(showDots){
                    //show yellow point
                    AppPrefs.putString("SHOW_YELLOW_DOTS_IN_SIDEBAR", "1");
                    navigationView.getMenu().clear(); //clear old inflated items.
                    navigationView.inflateMenu(R.menu.activity_main_drawer_with_yellow_dot);

                    // The popup appears only when the yellow-dot flag is also set. Any open dialog
                    // is dismissed first so only one shows. Completing the new dialog disconnects
                    // and goes to login through handleLoginRequired(true).
                    if(popupDlg){
                        notifyPopupShown(forceUpgrade);
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        dialog = AppPrefs.createNotifyDialog(MainActivity.this, false,
                                forceUpgrade, description,
                                newVersion, downloadUrl, new CompleteListener() {
                                    @Override
                                    public void onComplete() {
                                        setConnStatus(ConnStatus.DISCONNECTION, false, false, null);
                                        handleLoginRequired(true);
                                    }
                                });
                        // The dialog is not shown while the activity is finishing. A
                        // BadTokenException from a window that no longer exists is logged rather
                        // than thrown.
                        if (!isFinishing()) {
                            try {
                                dialog.show();
                            } catch (WindowManager.BadTokenException e) {
                                Logger.error(getString(R.string.badTokenExceptionLog, e.getMessage()));
                            }
                        }
                    }
                }else{
                    // hide yellow point
                    AppPrefs.putString("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
                    navigationView.getMenu().clear(); //clear old inflated items.
                    navigationView.inflateMenu(R.menu.activity_main_drawer);
                }
            }
        });
    }
}
