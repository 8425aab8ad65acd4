package net.welrania.protoconfid.sdk;

import android.os.Build;
import android.text.InputType;
import android.widget.EditText;

/**
 * Provides utility functions for {@link EditText}
 */
public class EditTextUtils {
    /**
     * Disables soft keyboard for EditText
     *
     * @param editText EditText instance
     */
    public static void disableSoftKeyboard(EditText editText) {
        if (editText != null) {
            // setShowSoftInputOnFocus exists from API 21; older versions set the raw input type to
            // TYPE_NULL instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                editText.setShowSoftInputOnFocus(false);
            } else {
                editText.setRawInputType(InputType.TYPE_NULL);
            }

            // On every version the field is also made non-focusable.
            editText.setFocusable(false);
        }
    }
}
