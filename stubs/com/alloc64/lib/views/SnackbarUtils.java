// Stand-in for the alloc64 views library's SnackbarUtils: shows the snackbar's string resource as a toast.
package com.alloc64.lib.views;

import android.content.Context;
import android.widget.Toast;

public class SnackbarUtils {
    private SnackbarUtils() {
    }

    public static void show(Context context, int textRes) {
        Toast.makeText(context, textRes, Toast.LENGTH_LONG).show();
    }
}
