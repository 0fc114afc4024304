package com.dalraria;

import static com.dalraria.Steps.customerStep;
import static com.dalraria.Steps.logIn;
import static com.dalraria.Steps.waitFor;
import static org.junit.Assert.assertEquals;

import com.dalraria.enums.AuthStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import app.account.util.ApiClient;
import core.prefs.AppPrefs;
import orchestrator.OrchestratorStandIn;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Test
    public void networkFailuresMapToAuthStatus() throws Exception {
        ApiClient client = new ApiClient(RuntimeEnvironment.getApplication());
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        assertEquals(AuthStatus.CONNECTERROR.getValue(), client.request("GET", "http://127.0.0.1:" + closedPort + "/", null, null, null).getCode());
        assertEquals(AuthStatus.UNKNOWNHOST.getValue(), client.request("GET", "http://orchestrator.unknown/", null, null, null).getCode());
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client.timeoutMillis = 300;
            assertEquals(AuthStatus.TIMEOUT.getValue(),
                    client.request("GET", "http://127.0.0.1:" + silent.getLocalPort() + "/", null, null, null).getCode());
        }
    }

    @Test
    public void badGatewayLooksTheCustomerUpAgain() throws Exception {
        OrchestratorStandIn orch = Steps.startOrchestrator();
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.createContext("/", ex -> {
            ex.sendResponseHeaders(502, -1);
            ex.close();
        });
        gateway.start();
        try {
            LoginActivity login = customerStep("1001").get();
            String moved = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/c/1001/auth";
            AppPrefs.putString("AUTHURL", moved);
            logIn(login, "alice", "Secret#11");
            waitFor(() -> (orch.base + "/c/1001/auth").equals(AppPrefs.getString("AUTHURL", "")));
            waitFor(() -> !login.usernameLoginButton.loading);
        } finally {
            gateway.stop(0);
            orch.stop();
        }
    }
}
