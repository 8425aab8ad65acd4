package net.welrania.protoconfid.sdk;

/**
 * Callback that receives a result through onResult
 */
public interface ResultCallback<TResult> {
    /**
     * Receives one value of the type the caller chooses.
     */
    void onResult(TResult result);
}
