package app.callback;

import com.dalraria.entity.ResponseResult;

public interface ResponseListener {
    void onResponse(ResponseResult result);
}
