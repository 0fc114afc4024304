package app.callback;

import com.dalraria.param.ValidateUserParam;

public interface ValidateUserListener {
    void onValidateUser(int code, String authUrl, String customerId, boolean forceUpgrade, String description, String newVersion, String downloadUrl, boolean isLowVersion, ValidateUserParam validateUserParam);
}
