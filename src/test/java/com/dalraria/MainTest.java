package com.dalraria;

import static com.dalraria.Steps.customerStep;
import static com.dalraria.Steps.logIn;
import static com.dalraria.Steps.started;
import static com.dalraria.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.LocalSocket;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalraria.enums.ConnStatus;
import com.dalraria.enums.NetworkType;
import com.dalraria.service.RttService;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.account.util.DebugFlags;
import app.account.util.Logger;
import app.vpn.HeartbeatTask;
import app.vpn.TunnelManager;
import core.prefs.AppPrefs;
import orchestrator.OrchestratorStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    OrchestratorStandIn orch;
    ActivityController<AppexMainActivity> controller;
    AppexMainActivity main;
    RttService service;
    JsonObject session;

    @Before
    public void setUp() throws Exception {
        orch = Steps.startOrchestrator();
        logIn(customerStep("1001").get(), "alice", "Secret#11");
        controller = Robolectric.buildActivity(AppexMainActivity.class, started(AppexMainActivity.class)).setup();
        main = controller.get();
        session = orch.sessions.get(AppPrefs.getString("TOKEN", ""));
        // the host's part: Android binds the app's VPN service
        service = Robolectric.buildService(RttService.class).create().get();
        ShadowVpnService.setPrepareResult(null);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), RttService.class), service.binder);
    }

    @After
    public void tearDown() {
        orch.stop();
    }

    int requests(String request) {
        return Collections.frequency(orch.requests, request);
    }

    /** The screen as the agent reports the tunnel up. */
    TunnelManager connected() {
        main.setConnStatus(ConnStatus.CONNECTING, false, false, null);
        TunnelManager tunnel = new TunnelManager(service, main);
        TunnelManager.notifyStatus(tunnel, ConnStatus.CONNECTION);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(ConnStatus.CONNECTION, main.connStatus);
        return tunnel;
    }

    /** Connect, with the user's consent to the VPN (the system's dialog). */
    void connect() {
        main.findViewById(R.id.connect_button).performClick();
    }

    @Test
    public void connectFetchesTheSessionWritesTheConfigAndBindsTheService() throws Exception {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        connect();
        // the system asks the user to allow the VPN
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, null);
        ShadowVpnService.setPrepareResult(null);
        assertEquals(main.getString(R.string.connecting), main.statusText.getText().toString());
        waitFor(() -> service.activity == main);
        assertEquals("DalraRia is running", service.buildNotification().extras
                .getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        String conf = new String(Files.readAllBytes(Paths.get(main.getFilesDir() + "/cpeagent.conf")));
        assertTrue(conf.contains("orchid=3") && conf.contains("cpeid=77") && conf.contains("customerid=1001"));
        assertTrue(conf.contains("commaddr=127.0.0.1:4500") && conf.contains("bakcommaddr=127.0.0.1:4501"));
        assertEquals("/default/4", AppPrefs.getString("FILTERVERSION", ""));
        assertEquals(Collections.singletonList("localhost"), main.excludedDomains);
        assertEquals(Collections.singletonList("10.8.0.0/16"), main.filterConfig.getIpWhiteList());
        assertEquals(Collections.singletonList("com.example.mail"), main.filterConfig.getAppWhiteList());
        assertEquals("10.8.0.2", main.getUsername());
        // this host has no management socket for the agent: the service reports the tunnel down
        waitFor(() -> main.connStatus == ConnStatus.DISCONNECTION && session.has("disconnected"));
        assertEquals("EXCEPTION_AUTO_DISCONNECT", session.get("disconnected").getAsString());

        // the next connect reuses the stored filter
        connect();
        waitFor(() -> requests("POST /c/1001/connection") == 2 && main.connStatus == ConnStatus.DISCONNECTION);
        assertEquals(1, requests("GET /c/1001/filter"));
    }

    @Test
    public void leavingBeforeTheServiceConnectsReleasesTheBinding() {
        main.connManager.startAgent();
        controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(main.connManager));
    }

    @Test
    public void brokenFilterStopsTheConnect() {
        JsonObject broken = new JsonObject();
        broken.addProperty("ipSetMode", 1);
        orch.data.add("filter", broken);
        connect();
        waitFor(() -> main.connStatus == ConnStatus.DISCONNECTION && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.requestFailErr, main.getString(R.string.filterText)), ShadowToast.getTextOfLatestToast());
        assertEquals("", AppPrefs.getString("FILTERVERSION", ""));
        assertFalse(session.has("disconnected"));
    }

    @Test
    public void agentReportsDriveStatusSpeedsAndTraffic() throws Exception {
        TunnelManager tunnel = connected();
        assertEquals(main.getString(R.string.activated), main.statusText.getText().toString());
        assertEquals(View.VISIBLE, main.disconnectButton.getVisibility());
        DebugFlags.networkType = NetworkType.WIFI;
        TunnelManager.parseTrafficStats(tunnel, "TrafficUp:1000 TrafficDown:2000 X:0");
        Thread.sleep(50);
        TunnelManager.parseTrafficStats(tunnel, "TrafficUp:1000 TrafficDown:1050000 X:0");
        ShadowLooper.idleMainLooper();
        assertTrue(main.downloadSpeedText.getText().toString().endsWith("Mbps"));
        assertEquals("0 bps", main.uploadSpeedText.getText().toString());
        assertEquals("1023.4 KB", main.wifiTrafficText.getText().toString());

        // an agent message on its control connection: the token is no longer valid
        tunnel.running = true;
        new Thread(tunnel.new SocketHandler(new AgentSocket("{\"type\":1}"))).start();
        Intent login = started(LoginActivity.class);
        assertTrue(login.hasExtra("InvalidToken"));
        tunnel.running = false;
    }

    /** A control connection whose agent has sent text. */
    static class AgentSocket extends LocalSocket {
        final InputStream in;

        AgentSocket(String sent) {
            in = new ByteArrayInputStream(sent.getBytes());
        }

        @Override
        public InputStream getInputStream() {
            return in;
        }

        @Override
        public OutputStream getOutputStream() {
            return new ByteArrayOutputStream();
        }

        @Override
        public void close() {
        }
    }

    @Test
    public void heartbeatPassesOnTheOrchestratorsRequests() throws Exception {
        connected();
        main.authToken = AppPrefs.getString("TOKEN", "");
        AppPrefs.putString("HEARTBEAT_INTERVAL", "20");
        session.addProperty("action", "warning");
        session.addProperty("message", "Maintenance at 22:00");
        Thread heartbeat = new Thread(new HeartbeatTask(main, main.getApplicationContext()));
        heartbeat.start();
        waitFor(() -> main.warningLayout.getVisibility() == View.VISIBLE);
        assertEquals("Maintenance at 22:00", MainActivity.warningMessage);
        session.addProperty("action", "reconnect");
        waitFor(() -> requests("POST /c/1001/connection") == 1);
        assertEquals(main.getString(R.string.orchestratorReconnectTitle), ShadowToast.getTextOfLatestToast());
        assertEquals("ORCH_NOTIFY_RECONNECT", session.get("disconnected").getAsString());
        heartbeat.join(2000);
        assertFalse(heartbeat.isAlive());
    }

    @Test
    public void endedSessionsShowTheirDialogs() throws Exception {
        connected();
        main.authToken = AppPrefs.getString("TOKEN", "");
        AppPrefs.putString("HEARTBEAT_INTERVAL", "20");
        session.addProperty("invalidReasonCode", 3);
        new HeartbeatTask(main, main.getApplicationContext()).run();
        waitFor(() -> main.dialog != null && main.dialog.isShowing());
        assertEquals(main.getString(R.string.force_offline_message), ((TextView) main.dialog.findViewById(R.id.tv_content_msg)).getText().toString());
        assertEquals(ConnStatus.DISCONNECTION, main.connStatus);

        AppexMainActivity other = Robolectric.buildActivity(AppexMainActivity.class).setup().get();
        other.authToken = main.authToken;
        session.addProperty("invalidReasonCode", 1);
        new HeartbeatTask(other, other.getApplicationContext()).run();
        waitFor(() -> dialogText().contains("DalraRia"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent forced = started(AppexMainActivity.class);
        assertTrue(forced.hasExtra("OrchForceLogout"));
        other.onNewIntent(forced);
        assertTrue(started(LoginActivity.class).hasExtra("NeedSignOut"));
    }

    static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content_msg)).getText().toString();
    }

    @Test
    public void disconnectButtonBackTwiceAndRetries() {
        connected();
        main.disconnectButton.performClick();
        waitFor(() -> main.connStatus == ConnStatus.DISCONNECTION);
        assertEquals("NORMAL_DISCONNECT", session.get("disconnected").getAsString());

        connected();
        orch.data.addProperty("disconnectFailures", 10);
        main.onBackPressed();
        assertEquals(main.getString(R.string.pressTwiceQuit), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        waitFor(() -> main.connStatus == ConnStatus.DISCONNECTION);
        assertEquals(4, requests("POST /c/1001/disconnect") - 1);
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerLeadsToAboutSettingsAndLogout() {
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.about_this_app));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started(AboutActivity.class)).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.configuration));
        SettingTotalActivity settings = Robolectric.buildActivity(SettingTotalActivity.class, started(SettingTotalActivity.class)).setup().get();
        settings.findViewById(R.id.setting_diagnosis).performClick();
        started(DiagnosisActivity.class);
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.logout));
        assertTrue(started(LoginActivity.class).getBooleanExtra("NeedSignOut", false));
        assertEquals("", AppPrefs.getString("PASSWORD", "x"));
    }

    @Test
    public void versionCheckShowsTheYellowDotTheUpgradeAndTheNotice() {
        orch.data.getAsJsonObject("version").addProperty("newVersion", "1.1");
        JsonObject notice = new JsonObject();
        notice.addProperty("template", "upgrade");
        notice.addProperty("startTime", "2026-12-12 22:00");
        notice.addProperty("endTime", "2026-12-12 23:00");
        orch.data.add("notice", notice);
        AppexMainActivity again = Robolectric.buildActivity(AppexMainActivity.class).setup().get();
        waitFor(() -> again.navigationView.getMenu().findItem(R.id.about_this_app).getTitle().toString()
                .equals(again.getString(R.string.menu_new_version)));
        waitFor(() -> ShadowDialog.getShownDialogs().size() >= 2);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof app.account.UpgradeNoticeDialog));
    }

    @Test
    public void networkChangeResetsDnsAndMtuThroughTheAgent() throws Exception {
        String libs = Steps.installAgent(service, main);
        connect();
        waitFor(() -> main.connStatus == ConnStatus.DISCONNECTION && session.has("disconnected"));
        connected();
        app.vpn.DpProcessRunner agent = new app.vpn.DpProcessRunner(service, main);
        Thread run = new Thread(agent);
        run.start();
        waitFor(() -> Logger.getLogs().stream().anyMatch(l -> l.contains("dp: agent for cpeid=77")));
        assertEquals(0, (int) AppPrefs.execAgentCommand("get_ltt_tunnels", main).first);

        app.account.util.NetworkHelper.lastDnsServers = new String[]{"10.9.9.9"};
        agent.mtu = 1400;
        new NetChangeReceiver(agent).onReceive(main, new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        String log = libs + "/dp-commands.log";
        waitFor(() -> Files.exists(Paths.get(log)) && readable(log).contains("mtu=") && readable(log).contains("dnsRelay="));
        assertTrue(readable(log).contains("mtu=" + AppPrefs.getMtu(main, false)));
        AppPrefs.execAgentCommand("quit", main);
        run.join(3000);
        assertFalse(run.isAlive());
    }

    static String readable(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)));
        } catch (Exception e) {
            return "";
        }
    }
}
