package app.callback;

import com.dalraria.entity.ResponseResult;

public interface ResultListener {
    void onResult(ResponseResult result);
}
