package app.account;

import android.content.Context;

import com.dalraria.CustomApplication;
import com.dalraria.R;

import app.callback.DoneListener;
import app.account.util.DebugFlags;
import app.account.util.DiagnosisHelper;
import app.account.util.Logger;
import core.prefs.AppPrefs;

public class StartDiagnosisTask implements Runnable {
    public final DoneListener callback;
    public final CustomApplication application;
    public final Context context;

    public StartDiagnosisTask(CustomApplication application, Context context, DoneListener callback) {
        this.application = application;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        DiagnosisHelper.prepare(this.context);
        Context appContext = application.getApplicationContext();
        AppPrefs.execAgentCommand("set_appex_pcapEnable/engine=0 1", appContext);
        AppPrefs.execAgentCommand("set_dp_pcap/1", appContext);
        AppPrefs.beginDiagnosis(context);
        boolean isVerboseBuild = DebugFlags.verbose;
        boolean hasFullDiagnosis = DiagnosisHelper.isFullDiagnosis(context);
        if (isVerboseBuild && hasFullDiagnosis) {
            Logger.info(context.getString(R.string.file_transfer));
            AppPrefs.dumpLog(context, "dispatchStart.log", true);
        }

        AppPrefs.startLogging(context);
        Logger.flush();
        this.callback.onDone();
    }
}
