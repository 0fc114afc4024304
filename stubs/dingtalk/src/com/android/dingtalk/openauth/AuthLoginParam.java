/*
 * Stand-in for the DingTalk open-auth SDK (com.android.dingtalk.openauth), which no registry serves.
 * Only the members the app calls. See stubs/README.md.
 */
package com.android.dingtalk.openauth;

/** What the app asks DingTalk to sign in for. */
public class AuthLoginParam {
    public String appId;
    public String redirectUri;
    public String responseType;
    public String scope;
    public String nonce;
    public String state;
    public String prompt;

    public static class AuthLoginParamBuilder {
        public final AuthLoginParam param = new AuthLoginParam();

        public static AuthLoginParamBuilder newBuilder() {
            return new AuthLoginParamBuilder();
        }

        public AuthLoginParamBuilder appId(String appId) {
            param.appId = appId;
            return this;
        }

        public AuthLoginParamBuilder redirectUri(String redirectUri) {
            param.redirectUri = redirectUri;
            return this;
        }

        public AuthLoginParamBuilder responseType(String responseType) {
            param.responseType = responseType;
            return this;
        }

        public AuthLoginParamBuilder scope(String scope) {
            param.scope = scope;
            return this;
        }

        public AuthLoginParamBuilder nonce(String nonce) {
            param.nonce = nonce;
            return this;
        }

        public AuthLoginParamBuilder state(String state) {
            param.state = state;
            return this;
        }

        public AuthLoginParamBuilder prompt(String prompt) {
            param.prompt = prompt;
            return this;
        }

        public AuthLoginParam build() {
            return param;
        }
    }
}
