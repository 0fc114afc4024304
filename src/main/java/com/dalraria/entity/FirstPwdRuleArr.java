package com.dalraria.entity;

import java.io.Serializable;
import java.util.ArrayList;

/** The password policy of the orchestrator: the rules a new password must match. */
public class FirstPwdRuleArr implements Serializable {
    public ArrayList<FirstPwdRuleDto> ruleArr = new ArrayList<>();
    public String confirmPwdSame;

    public boolean hasNewPwdRule() {
        return ruleArr != null && !ruleArr.isEmpty();
    }

    public String getConfirmPwdSame() {
        return confirmPwdSame;
    }

    public ArrayList<FirstPwdRuleDto> getRuleArr() {
        return ruleArr;
    }

    @Override
    public String toString() {
        return "FirstPwdRuleArr{ruleArr=" + ruleArr + ", confirmPwdSame='" + confirmPwdSame + "'}";
    }
}
