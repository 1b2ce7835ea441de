/*
 * Shows or hides the soft keyboard for a given text field through the system input method service.
 */
package sj.im.iron.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class InputMethodUtils {

    public static void openIME(EditText editText){
        InputMethodManager imm =(InputMethodManager)
                editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // With SHOW_FORCED the keyboard stays up until it is hidden explicitly, as closeIME does.
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    public static void closeIME(EditText editText){
        InputMethodManager imm =(InputMethodManager)
                editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard even when it was shown by force.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
