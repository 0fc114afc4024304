package app.account;

import android.content.Intent;
import android.view.View;

import com.dalraria.DingListActivity;
import com.dalraria.LoginActivity;

/** The DingTalk item: choose the organisation to sign in with. */
public class CustomerTabClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public CustomerTabClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (LoginActivity.isUiBusy(activity) || activity.authConfigs == null) {
            return;
        }
        Intent intent = new Intent(activity, DingListActivity.class);
        intent.putParcelableArrayListExtra("AuthConfigs", activity.authConfigs);
        activity.startActivity(intent);
    }
}
