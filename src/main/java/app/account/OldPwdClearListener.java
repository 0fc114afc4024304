package app.account;

import android.view.View;
import android.widget.EditText;

import com.dalraria.ChangePasswordActivity;

/** Empties the old password; the two subclasses do the same for the new and the confirmed one. */
public class OldPwdClearListener implements View.OnClickListener {
    public final EditText editText;

    public OldPwdClearListener(ChangePasswordActivity activity) {
        this(activity.oldPwdEdit);
    }

    public OldPwdClearListener(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void onClick(View view) {
        editText.setText("");
    }
}
