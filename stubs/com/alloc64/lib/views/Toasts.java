// Stand-in for the alloc64 views library's Toasts: shows a string resource as a short toast.
package com.alloc64.lib.views;

import android.content.Context;
import android.widget.Toast;

public class Toasts {
    private Toasts() {
    }

    public static void show(Context context, int textRes) {
        Toast.makeText(context, textRes, Toast.LENGTH_SHORT).show();
    }
}
