package app.callback;

import com.dalraria.entity.ResponseResult;

import org.json.JSONArray;

public interface ProfileResultListener {
    void onProfileResult(ResponseResult result,
                        Integer countryId, String email, Integer username,
                        Integer usedTraffic, String devicePlatform,
                        String downPktsIPsec, Integer downPktsIkepktRtt, String hostIp,
                        Integer hostKeepAliveTime, String hostPort,
                        JSONArray connInfo, JSONArray connInfoIkepktRtt, boolean isSkyProxyUser,
                        String webDomain,
                        String connectionExpiredTime, JSONArray payInfo, JSONArray autoRenew);
}
