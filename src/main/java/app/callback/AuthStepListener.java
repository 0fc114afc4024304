package app.callback;

import com.dalraria.entity.AuthMethod;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStep;

public interface AuthStepListener {
    void onAuthStep(AuthStep step, AuthMethod method, ResponseResult result,
                    String customerId, String password, String username, String authUrl, String sn);
    void onAuthError(String message);
    void onForgetPasswordEnabled(boolean enabled);
}
