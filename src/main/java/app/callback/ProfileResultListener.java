package app.callback;

import com.dalraria.entity.ResponseResult;

import org.json.JSONArray;

public interface ProfileResultListener {
    void onProfileResult(ResponseResult result,
                        Integer customerNo, String commAddr, Integer cpeId,
                        Integer orchId, String filterUrl,
                        String sessionKey, Integer customerId, String filterViewName,
                        Integer filterChangeset, String countryNo,
                        JSONArray backupCommAddrs, JSONArray altCommAddrs, boolean filterViewNamed,
                        String authToken,
                        String nickname, JSONArray altDnsList, JSONArray backupDnsList);
}
