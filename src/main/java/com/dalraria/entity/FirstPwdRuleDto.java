package com.dalraria.entity;

import java.io.Serializable;

/** One password rule: a regular expression and the message shown when it does not match. */
public class FirstPwdRuleDto implements Serializable {
    public String pwdRegularStr;
    public String clientName;

    public String getPwdRegularStr() {
        return pwdRegularStr;
    }

    public String getClientName() {
        return clientName;
    }

    @Override
    public String toString() {
        return "FirstPwdRuleDto{pwdRegularStr='" + pwdRegularStr + "', clientName='" + clientName + "'}";
    }
}
