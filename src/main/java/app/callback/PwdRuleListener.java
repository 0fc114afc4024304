package app.callback;

import com.dalraria.entity.FirstPwdRuleArr;

public interface PwdRuleListener {
    void onPwdRules(FirstPwdRuleArr rules, int code, String content);
}
