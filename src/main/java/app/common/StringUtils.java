package app.common;

import android.widget.EditText;

import app.account.util.Logger;

public final class StringUtils {
    public static StringBuilder newBuilder(String s) {
        return new StringBuilder(s);
    }

    /** The trimmed text of a field. */
    public static String getText(EditText editText) {
        return editText.getText().toString().trim();
    }

    public static void logError(Exception e, StringBuilder builder, String input) {
        builder.append(e.getMessage()).append(": ").append(input);
        Logger.error(builder.toString());
    }
}
