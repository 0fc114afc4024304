/*
 * Receives password rules and, on the UI thread, stores them on ChangePasswordActivity. It then
 * stops the loading indicator and reveals the three password inputs, the three rule hints and the
 * submit button. The code and content arguments are not used.
 */
package app.account;

import android.view.View;

import com.dalraria.ChangePasswordActivity;
import com.dalraria.entity.FirstPwdRuleArr;

import app.callback.PwdRuleListener;
import app.account.util.Logger;

public class ChangePwdRuleCallback implements PwdRuleListener {
    public final ChangePasswordActivity activity;

    public ChangePwdRuleCallback(ChangePasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPwdRules(final FirstPwdRuleArr rules, int code, String content) {
        // Every view change is posted through runOnUiThread rather than made on the caller's
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("cryptographicRule pwdRule:" + rules);
                activity.pwdRules = rules;
                // True only for a non-null rule set that reports a new-password rule. A null
                // result still stores null and still reveals the form.
                activity.rulesLoaded = rules != null && rules.hasNewPwdRule();
                // The animation is cleared before hiding so it does not keep running on the
                // invisible view.
                activity.loadingView.clearAnimation();
                activity.loadingView.setVisibility(View.INVISIBLE);
                activity.oldPwdEdit.setVisibility(View.VISIBLE);
                activity.newPwdEdit.setVisibility(View.VISIBLE);
                activity.confirmPwdEdit.setVisibility(View.VISIBLE);
                activity.ruleHint1.setVisibility(View.VISIBLE);
                activity.ruleHint2.setVisibility(View.VISIBLE);
                activity.ruleHint3.setVisibility(View.VISIBLE);
                activity.submitButton.setVisibility(View.VISIBLE);
            }
        });
    }
}
