/*
 * Binding outcomes, each carrying a lowercase string; for example, APPLY_FAILED.getValue() gives
 * "apply_failed".
 */
package com.dalraria.enums;

public enum BindResult {
    APPLY_SUCCESS("apply_success"), APPLY_FAILED("apply_failed"), APPLY_PROCESS("apply_process"),DEVICE_DISABLED("device_disabled");
    public String value;


    private BindResult(String value) {
        this.value = value;
    }
    public String getValue() {
        return value;
    }
}
