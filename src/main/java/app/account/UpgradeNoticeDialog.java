package app.account;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalraria.R;
import com.dalraria.entity.UpgradeNoticeDto;

import core.prefs.AppPrefs;

public class UpgradeNoticeDialog extends Dialog {

    public boolean confirmed;

    public UpgradeNoticeDialog(Context context, UpgradeNoticeDto dto, boolean isByForced) {
        super(context, R.style.MyAlertDialog);
        setContentView(R.layout.dialog_upgrade_notice);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        LinearLayout llTips = (LinearLayout) findViewById(R.id.llTips);
        TextView tvContent = (TextView) findViewById(R.id.tvContent);
        TextView tvTips1 = (TextView) findViewById(R.id.tvTips1);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            tvTips1.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL);
        }
        TextView tvTips2 = (TextView) findViewById(R.id.tvTips2);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            tvTips2.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL);
        }

        String template = dto.getTemplate();
        if (!TextUtils.isEmpty(template) && template.equals("upgrade")) {
            llTips.setVisibility(View.VISIBLE);
            tvContent.setVisibility(View.GONE);
            if (isByForced) {
                tvTitle.setText(context.getString(R.string.upgrade_forced_header));
                tvTips1.setText(context.getString(R.string.upgrade_forced_text));
            } else {
                tvTitle.setText(context.getString(R.string.upgrade_notice_header));
                tvTips1.setText(context.getString(R.string.upgrade_notice_text));
            }

            TextView tvStartTime = (TextView) findViewById(R.id.tvStartTime);
            TextView tvEndTime = (TextView) findViewById(R.id.tvEndTime);
            tvStartTime.setText(dto.getStartTime());
            tvEndTime.setText(dto.getEndTime());
        } else {
            llTips.setVisibility(View.GONE);
            tvContent.setVisibility(View.VISIBLE);
            tvTitle.setText(dto.getTitle());
            tvContent.setText(dto.getMessage()
                    .replace("${startTime}", dto.getStartTime())
                    .replace("${endTime}", dto.getEndTime()));
        }

        // Close and OK both confirm and dismiss
        ImageButton btnClose = (ImageButton) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                confirmed = true;
                dismiss();
            }
        });
        Button btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                confirmed = true;
                dismiss();
            }
        });

        // Centered window, sized to the screen
        Window window = this.getWindow();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        android.view.WindowManager.LayoutParams locationParams;
        window.setGravity(Gravity.CENTER);
        locationParams = window.getAttributes();
        int height = (int) (screenHeight * 0.8);
        int maxHeight = AppPrefs.dpToPx(getContext(), 504);
        if (height < maxHeight)
            locationParams.height = height;
        else
            locationParams.height = maxHeight;
        locationParams.width = (int) (screenWidth * 0.8);
        window.setAttributes(locationParams);
        setCancelable(false);
    }
}
