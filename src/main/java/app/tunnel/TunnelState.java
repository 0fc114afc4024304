package app.tunnel;

import android.os.Handler;

import com.dalraria.entity.FilterConfig;
import com.dalraria.enums.ConnStatus;

import java.util.List;

public interface TunnelState {
    FilterConfig getFilterConfig();
    List<String> getAltDnsList();
    List<String> getBackupDnsList();
    String getPackageName();
    String getServerAddress();
    String getUsername();
    String getToken();
    Integer getPort();
    ConnStatus getConnStatus();
    Handler getHandler();
}
