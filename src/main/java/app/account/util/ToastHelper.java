package app.account.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

public final class ToastHelper {
    public static Toast current;

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void showToast(Context context, CharSequence text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, int resId) {
        show(context, context.getString(resId), Toast.LENGTH_LONG);
    }

    public static void showDialogToast(Dialog dialog, int resId) {
        showToast(dialog.getContext(), resId);
    }

    public static void showDialogToast(Dialog dialog, String text) {
        showToast(dialog.getContext(), text);
    }

    public static void cancel() {
        if (current != null) {
            current.cancel();
            current = null;
        }
    }

    public static void show(Context context, CharSequence text, int duration) {
        cancel();
        current = Toast.makeText(context, text, duration);
        current.show();
    }
}
