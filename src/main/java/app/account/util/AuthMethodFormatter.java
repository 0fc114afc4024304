package app.account.util;

import com.dalraria.entity.AuthMethod;
import com.google.gson.Gson;

public final class AuthMethodFormatter {
    public static Gson createGson() {
        return new Gson();
    }

    public static String format(AuthMethod method) {
        return createGson().toJson(method);
    }
}
