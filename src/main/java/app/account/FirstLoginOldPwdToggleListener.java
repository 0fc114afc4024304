package app.account;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.dalraria.FirstLoginCPActivity;

/** Shows or hides the old password; the two subclasses do the same for the new and the confirmed one. */
public class FirstLoginOldPwdToggleListener implements View.OnClickListener {
    public final EditText editText;

    public FirstLoginOldPwdToggleListener(FirstLoginCPActivity activity) {
        this(activity.oldPwdEdit);
    }

    public FirstLoginOldPwdToggleListener(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void onClick(View view) {
        boolean hidden = editText.getTransformationMethod() instanceof PasswordTransformationMethod;
        editText.setTransformationMethod(hidden ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        editText.setSelection(editText.getText().length());
        view.setSelected(hidden);
    }
}
