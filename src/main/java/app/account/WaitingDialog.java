package app.account;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageButton;

import com.dalraria.OtpCodeVerify;
import com.dalraria.R;
import com.dalraria.view.LoadingButton;

import app.account.util.ApiClient;

/** Lost phone: asks the orchestrator for a new authenticator key for this login. */
public class WaitingDialog extends Dialog {
    public final LoadingButton loadingButton;

    public WaitingDialog(final OtpCodeVerify verify, final String otpMiddleToken, final String url, final String customerId) {
        super(verify, R.style.DialogTheme);
        setContentView(R.layout.waiting_dialog);
        loadingButton = (LoadingButton) findViewById(R.id.btn_reset_otp);
        loadingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loadingButton.loading) {
                    return;
                }
                loadingButton.startLoading();
                if (verify.loginPresenter == null) {
                    verify.loginPresenter = new ApiClient(verify);
                }
                verify.loginPresenter.resetOtp(url, customerId, otpMiddleToken, verify);
            }
        });
        ((ImageButton) findViewById(R.id.ib_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
