/*
 * Shows the rating prompt at most once per install, tracked by an int flag in AccountPreferences.
 * The chosen stars decide the path. Four or more pass the package name to AppLauncher; more than
 * zero but under four open a second dialog whose trimmed text goes to the feedback listener; zero
 * does nothing.
 */
package net.welrania.protoconfid.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import net.welrania.free.vpn.proxy.client.R;

/**
 * Asks once for a star rating: four or five stars open the app's store page, fewer ask for a
 * feedback text that goes to the listener.
 */
public class RatingDialog {
    public static void show(final Activity activity, int starColorRes, int emptyColorRes,
                            final FeedbackCallbacks.Feedback.Listener listener) {
        // Nothing is shown for a missing or finishing activity, and the flag stays unset, so a
        // later call can still try.
        if (activity == null || activity.isFinishing())
            return;

        AccountPreferences pref = AccountPreferences.getInstance(activity);

        // Shown at most once per install.
        if (pref == null || pref.getInt("ratingDialogShown", 0) != 0)
            return;

        // The flag is committed before the dialog is built, so a failed inflate or a dismissed
        // dialog still counts as the one showing.
        pref.edit().putInt("ratingDialogShown", 1).commit();

        try {
            View view = activity.getLayoutInflater().inflate(R.layout.dialog_rating, null);
            final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);

            // Tint lists on a RatingBar need API 21; older devices keep the theme's star colours.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ratingBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, starColorRes)));
                ratingBar.setProgressBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, emptyColorRes)));
            }

            new AlertDialog.Builder(activity, R.style.ApplicationTheme_AlertDialog)
                    .setTitle(R.string.rating_title)
                    .setView(view)
                    .setNegativeButton(R.string.rating_not_now, null)
                    .setPositiveButton(R.string.rating_rate, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            float rating = ratingBar.getRating();

                            // E.g. 4.5 stars opens the store page, 3.5 asks for feedback, and an
                            // untouched bar at 0 just closes the dialog.
                            if (rating >= 4)
                                AppLauncher.launch(activity, activity.getPackageName());
                            else if (rating > 0)
                                showFeedback(activity, listener);
                        }
                    })
                    .show();
        } catch (Exception e) {
            // Failures while building or showing the dialog are logged instead of crashing the
            // caller.
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

    private static void showFeedback(Activity activity, final FeedbackCallbacks.Feedback.Listener listener) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_feedback, null);
        final EditText feedbackText = (EditText) view.findViewById(R.id.feedback_text);

        new AlertDialog.Builder(activity, R.style.ApplicationTheme_AlertDialog)
                .setTitle(R.string.feedback_title)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.feedback_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String feedback = feedbackText.getText().toString().trim();

                        // Whitespace-only text trims to nothing and is not sent; with a null
                        // listener the feedback is also dropped.
                        if (feedback.length() > 0 && listener != null)
                            listener.onFeedback(feedback);
                    }
                })
                .show();
    }
}
