package app.callback;

import com.dalraria.entity.AuthMethod;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStep;

public interface AuthStepListener {
    void onAuthStep(AuthStep step, AuthMethod method, ResponseResult result,
                    String otpKey, String otpAuthCode, String emailOtpAuthCode, String emailRef, String hashedEmail);
    void onAuthError(String message);
    void onBindChanged(boolean isBound);
}
