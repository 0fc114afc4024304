package com.dalraria;

import static com.dalraria.Steps.customerStep;
import static com.dalraria.Steps.logIn;
import static com.dalraria.Steps.started;
import static com.dalraria.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.account.util.DiagnosisHelper;
import app.account.util.Logger;
import core.prefs.AppPrefs;
import orchestrator.OrchestratorStandIn;

@RunWith(RobolectricTestRunner.class)
public class DiagnosisTest {
    OrchestratorStandIn orch;

    @Before
    public void setUp() throws Exception {
        orch = Steps.startOrchestrator();
        logIn(customerStep("1001").get(), "alice", "Secret#11");
        started(AppexMainActivity.class);
    }

    @After
    public void tearDown() {
        orch.stop();
    }

    @Test
    public void logsAreShownByTimeAndReloaded() throws Exception {
        Logger.debug("");
        Logger.warn("filter is old");
        Logger.error("agent failed");
        LogActivity logs = Robolectric.buildActivity(LogActivity.class).setup().get();
        for (int i = 0; i < logs.logAdapter.getCount(); i++) {
            assertNotNull(logs.logAdapter.getView(i, null, null));
        }
        assertTrue(logs.logLines.contains(Logger.getLogs().get(0).split(" ")[0]));
        int newest = logs.logLines.indexOf(Logger.getLogs().get(Logger.getLogs().size() - 1).split(" ", 2)[1]);
        View row = logs.logAdapter.getView(newest, null, null);
        assertEquals("agent failed", ((TextView) row.findViewById(R.id.item_log_text)).getText().toString());
        assertEquals(0xFFFF5555, ((TextView) row.findViewById(R.id.item_log_text)).getCurrentTextColor());
        Logger.flush();
        // a line cut short, then a whole one
        Files.write(Logger.logFile.toPath(), (logs.logLines.get(0) + " 23:5\n" + logs.logLines.get(0)
                + " 23:59:59 NOTICE written after the screen opened\n").getBytes(), java.nio.file.StandardOpenOption.APPEND);
        int before = logs.logLines.size();
        logs.findViewById(R.id.certs_button).performClick();
        assertEquals(before + 2, logs.logLines.size());
        assertTrue(logs.logLines.get(1).endsWith("written after the screen opened"));
        assertEquals("23:5", ((TextView) logs.logAdapter.getView(2, row, null).findViewById(R.id.item_log_text)).getText().toString());
    }

    @Test
    public void diagnosisProbesTheOrchestratorAndReportsBack() {
        DiagnosisActivity diagnosis = Robolectric.buildActivity(DiagnosisActivity.class).setup().get();
        diagnosis.diagnoseButton.performClick();
        assertTrue(DiagnosisHelper.running);
        waitFor(() -> diagnosis.diagnoseButton.isEnabled());
        assertEquals(diagnosis.getString(R.string.diagnose), diagnosis.diagnoseButton.getText().toString());
        assertTrue(Logger.getLogs().stream().anyMatch(l -> l.contains("diagnosis 127.0.0.1: ping false, tls false")));

        orch.sessions.get(AppPrefs.getString("TOKEN", "")).addProperty("invalidReasonCode", 5);
        diagnosis.diagnoseButton.performClick();
        assertTrue(started(AppexMainActivity.class).hasExtra("ShowLdapChangeDlg"));
    }

    @Test
    public void dispatchChecksInputCapturesAndPacks() throws Exception {
        String libs = Steps.installAgent();
        DispatchActivity dispatch = Robolectric.buildActivity(DispatchActivity.class).setup().get();

        dispatch.inputEdit.setText("-f host");
        dispatch.checkButton.performClick();
        waitFor(() -> dispatch.checkButton.isEnabled());
        assertEquals(dispatch.getString(R.string.input_check_invalid), dispatch.resultText.getText().toString());

        dispatch.startCaptureButton.performClick();
        waitFor(() -> dispatch.startCaptureButton.isEnabled());
        assertEquals(dispatch.getString(R.string.dispatch_started), dispatch.resultText.getText().toString());
        assertTrue(new String(Files.readAllBytes(Paths.get(libs, "dp-commands.log"))).contains("set_dp_pcap/1"));
        Logger.info("captured line");

        dispatch.packButton.performClick();
        waitFor(() -> dispatch.packButton.isEnabled());
        File zip = new File(dispatch.getExternalFilesDir(null), "android_local_diagnosis.zip");
        assertTrue(dispatch.resultText.getText().toString().endsWith(zip.getPath()));
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : java.util.Collections.list(z.entries())) {
                names.add(e.getName());
            }
            String capture = new String(z.getInputStream(z.getEntry("capture.log")).readAllBytes());
            assertTrue(capture.contains("captured line"));
        }
        assertTrue(names.contains("device.txt"));
    }
}
