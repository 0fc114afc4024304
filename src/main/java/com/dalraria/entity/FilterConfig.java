/*
 * Holds allow and block lists for apps, IPv4 and IPv6 addresses, filled from one JSON string by
 * parseJsonToObj. The parse first clears all six lists. It then reads the required keys
 * "ipSetMode", "whiteDomainlist", "blackDomainlist" and "appListMode", and the optional IPv6 keys.
 * Any JSON or cast error is logged, and the method returns false. The getters return the same list
 * instances the parser fills, so callers see later parses.
 */
package com.dalraria.entity;

import app.common.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FilterConfig {

    //app白名單
    public List<String> appWhiteList = new ArrayList<>();
    //app黑名單
    public List<String> appBlackList = new ArrayList<>();
    //ip白名單
    public List<String> ipWhiteList = new ArrayList<>();
    //ip黑名單
    public List<String> ipBlackList = new ArrayList<>();
    //ipv6 白名單
    public List<String> ipv6WhiteList = new ArrayList<>();
    //ipv6 黑名單
    public List<String> ipv6BlackList  = new ArrayList<>();

    /**
     * Copied unchanged from the "appListMode" key and not interpreted here; a parse that fails
     * before that key is read leaves the previous value in place.
     */
    public int appListMode;

    /**
     * Set only after every step succeeds, so it holds the last string that parsed fully.
     */
    public String rawJson;

    public List<String> getAppBlackList() {
        return appBlackList;
    }

    public int getAppListMode() {
        return appListMode;
    }

    public List<String> getAppWhiteList() {
        return appWhiteList;
    }

    public List<String> getIpBlackList() {
        return ipBlackList;
    }

    public List<String> getIpWhiteList() {
        return ipWhiteList;
    }

    public List<String> getIpv6BlackList() {
        return ipv6BlackList;
    }

    public List<String> getIpv6WhiteList() {
        return ipv6WhiteList;
    }

    public String getRawJson() {
        return rawJson;
    }

    /**
     * Returns true only when all required keys are present. The lists are cleared up front and not
     * restored on error. For example, if "blackDomainlist" is missing, the IP lists and
     * appWhiteList are already filled when the exception is thrown and false is returned.
     */
    public  boolean parseJsonToObj(String jsonStr){
        boolean isDataValid = false;
        // clear data
        ipWhiteList.clear();
        ipBlackList.clear();

        appWhiteList.clear();
        appBlackList.clear();

        ipv6WhiteList.clear();
        ipv6BlackList.clear();

        JSONObject obj = null;
        try {
            // A top-level array or string makes this cast throw ClassCastException, which is
            // caught below along with JSONException.
            obj = (JSONObject) new JSONTokener(jsonStr).nextValue();
            // -1: black list only, 0: both lists, 1: white list only
            int ipSetMode = obj.getInt("ipSetMode");
            // Mode 0 or 1 reads "whiteIpSet". Any value outside -1, 0 and 1, such as 2, reads
            // neither IP set and leaves both IP lists empty.
            if (ipSetMode == 0 || ipSetMode == 1) {
                JSONArray whiteIpsJson = obj.getJSONArray("whiteIpSet");
                if (whiteIpsJson.length() > 0) {
                    for (int i = 0; i < whiteIpsJson.length(); i++) {
                        // Entries are stored through toString, so a numeric element such as 10 is
                        // kept as "10".
                        ipWhiteList.add(whiteIpsJson.get(i).toString());
                    }
                }
            }
            if (ipSetMode == -1 || ipSetMode == 0) {
                JSONArray blackIpsJson = obj.getJSONArray("blackIpSet");
                if (blackIpsJson.length() > 0) {
                    for (int i = 0; i < blackIpsJson.length(); i++) {
                        ipBlackList.add(blackIpsJson.get(i).toString());
                    }
                }
            }
            // Both domain arrays are read whatever the mode, and a missing key throws
            // JSONException.
            JSONArray whiteDomainsJson = obj.getJSONArray("whiteDomainlist");
            if (whiteDomainsJson.length() > 0) {
                for (int i = 0; i < whiteDomainsJson.length(); i++) {
                    appWhiteList.add(whiteDomainsJson.get(i).toString());
                }
            }
            JSONArray blackDomainsJson = obj.getJSONArray("blackDomainlist");
            if (blackDomainsJson.length() > 0) {
                for (int i = 0; i < blackDomainsJson.length(); i++) {
                    appBlackList.add(blackDomainsJson.get(i).toString());
                }
            }

            appListMode = obj.getInt("appListMode");

            // The has() checks make the IPv6 keys optional; without them the IPv6 lists simply
            // stay empty after the clear above.
            if (obj.has("whiteIpv6Set")) {
                JSONArray whiteIpV6Json = obj.getJSONArray("whiteIpv6Set");
                if (whiteIpV6Json.length() > 0) {
                    for (int i = 0; i < whiteIpV6Json.length(); i++) {
                        ipv6WhiteList.add(whiteIpV6Json.get(i).toString());
                    }
                }
            }

            if (obj.has("blackIpv6Set")) {
                JSONArray blackIpV6Json = obj.getJSONArray("blackIpv6Set");
                if (blackIpV6Json.length() > 0) {
                    for (int i = 0; i < blackIpV6Json.length(); i++) {
                        ipv6BlackList.add(blackIpV6Json.get(i).toString());
                    }
                }
            }
            rawJson = jsonStr;
            isDataValid = true;
        } catch (JSONException | ClassCastException e){
            // Logs the exception together with the raw input string.
            StringUtils.logError(e, new StringBuilder(), jsonStr);
        }
        return isDataValid;
    }
}
