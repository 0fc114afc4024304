package app.callback;

import com.dalraria.entity.ResponseResult;

public interface ResponseDetailListener {
    void onResponseDetail(ResponseResult result, String newFilterVersion, String filterUrl);
}
