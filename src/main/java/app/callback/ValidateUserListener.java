package app.callback;

import com.dalraria.param.ValidateUserParam;

public interface ValidateUserListener {
    void onValidateUser(int status, String sessionId, String csrfToken, boolean requiresOtp, String otpKey, String backupCodeList, String captchaRef, boolean isSkyProxyUser, ValidateUserParam validateUserParam);
}
