package com.dalraria.entity;

import com.dalraria.enums.DisconnectReason;

import org.json.JSONObject;

/** Outcome of one orchestrator request: HTTP status (or an AuthStatus value) and the answer body. */
public class ResponseResult {
    public int code;
    public String content;
    public DisconnectReason reason;

    public ResponseResult(int code, String content) {
        this.code = code;
        this.content = content;
    }

    public int getCode() {
        return code;
    }

    public String getContent() {
        return content;
    }

    public DisconnectReason getReason() {
        return reason;
    }

    public boolean has401() {
        return code == 401 || (content != null && content.contains("401"));
    }

    /** 1 = password changed, 3 = forced offline, 5 = account changed in LDAP, other = token invalid. */
    public int getInvalidReasonCode() {
        try {
            return new JSONObject(content).optInt("invalidReasonCode", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return "ResponseResult{code=" + code + ", content='" + content + "', reason=" + reason + "}";
    }
}
