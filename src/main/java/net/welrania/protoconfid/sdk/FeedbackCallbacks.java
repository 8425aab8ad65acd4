package net.welrania.protoconfid.sdk;

/**
 * Callback types of the rating flow (see RatingDialog).
 */
public interface FeedbackCallbacks {
    interface Feedback {
        /**
         * Receives the text the user wrote after a low rating.
         */
        interface Listener {
            void onFeedback(String feedback);
        }
    }
}
