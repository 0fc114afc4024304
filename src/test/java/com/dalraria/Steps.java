package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import core.prefs.AppPrefs;
import orchestrator.OrchestratorStandIn;

/** Test helper: the orchestrator stand-in, waiting for the app's background work, the login steps. */
public class Steps {
    public static OrchestratorStandIn startOrchestrator() throws Exception {
        OrchestratorStandIn orch = OrchestratorStandIn.start();
        AppPrefs.putString("ORCH_URL", orch.base);
        AppPrefs.putString("FIRSTRUNNING", "0");
        return orch;
    }

    /** The host's part for the agent: stubs/dp/dp as libdp64.so in the app's nativeLibraryDir, which is returned. */
    public static String installAgent(android.content.Context... contexts) throws Exception {
        String libs = AppPrefs.appContext.getFilesDir() + "/lib";
        java.nio.file.Files.createDirectories(java.nio.file.Paths.get(libs));
        java.nio.file.Files.copy(java.nio.file.Paths.get("stubs/dp/dp"), java.nio.file.Paths.get(libs, "libdp64.so"));
        java.nio.file.Paths.get(libs, "libdp64.so").toFile().setExecutable(true);
        AppPrefs.appContext.getApplicationInfo().nativeLibraryDir = libs;
        for (android.content.Context context : contexts) {
            context.getApplicationInfo().nativeLibraryDir = libs;
        }
        return libs;
    }

    /** Runs the main looper until cond holds (the app's requests run on worker threads). */
    public static void waitFor(BooleanSupplier cond) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static Intent nextStartedOrWait() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    /** Waits for the next activity the app starts and checks its class. */
    public static Intent started(Class<? extends Activity> type) {
        Intent next = nextStartedOrWait();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The login screen after the customer step for customerId, showing its password panel. */
    public static ActivityController<LoginActivity> customerStep(String customerId) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        login.customerIdEdit.setText(customerId);
        login.customerLoginButton.performClick();
        waitFor(() -> login.usernameLayout.getVisibility() == View.VISIBLE);
        login.passwordAuthHint.performClick();
        return controller;
    }

    public static void logIn(LoginActivity login, String username, String password) {
        login.usernameEdit.setText(username);
        login.passwordEdit.setText(password);
        login.usernameLoginButton.performClick();
    }
}
