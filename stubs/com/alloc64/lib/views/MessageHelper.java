// Stand-in for the alloc64 views library's MessageHelper: shows a string resource as a toast.
package com.alloc64.lib.views;

import android.content.Context;
import android.widget.Toast;

public class MessageHelper {
    private MessageHelper() {
    }

    public static void showMessage(Context context, int textRes) {
        Toast.makeText(context, textRes, Toast.LENGTH_LONG).show();
    }
}
