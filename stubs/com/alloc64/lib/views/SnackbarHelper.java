// Stand-in for the alloc64 views library's SnackbarHelper: shows the snackbar's text as a toast.
package com.alloc64.lib.views;

import android.content.Context;
import android.widget.Toast;

public class SnackbarHelper {
    private SnackbarHelper() {
    }

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
