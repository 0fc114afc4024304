package app.account;

import android.content.Context;

import com.dalraria.CustomApplication;
import com.dalraria.R;

import app.callback.DoneListener;
import app.account.util.DebugFlags;
import app.account.util.DiagnosisHelper;
import app.account.util.Logger;
import core.prefs.AppPrefs;

public class DiagnosisPackTask implements Runnable {
    public final DoneListener callback;
    public final Context context;

    public DiagnosisPackTask(CustomApplication application, Context context, DoneListener callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        boolean isVerboseBuild = DebugFlags.verbose;
        boolean hasFullDiagnosis = DiagnosisHelper.isFullDiagnosis(context);
        if (isVerboseBuild && hasFullDiagnosis) {
            Logger.info(context.getString(R.string.file_transfer));
            AppPrefs.dumpLog(context, "dispatchEnd.log", true);
        }
        AppPrefs.stopLogging(context);

        String filePath = context.getExternalFilesDir(null) + "/android_local_diagnosis.zip";
        try {
            AppPrefs.zipFolder(context.getExternalFilesDir(null) + "/diagnosis/", filePath);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        this.callback.onDone();
    }
}
