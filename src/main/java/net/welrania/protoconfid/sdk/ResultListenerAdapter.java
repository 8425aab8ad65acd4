package net.welrania.protoconfid.sdk;

import org.json.JSONObject;

/**
 * Answer to an ApiRequest, on the main thread: onJsonResult for a served request, onResult for a
 * refused or failed one.
 */
public abstract class ResultListenerAdapter {

    /**
     * The status (200 unless the reply names one) and the reply's payload, never null.
     */
    public abstract void onJsonResult(int code, JSONObject json);

    /**
     * A reply with an error status gives that status and the reply's payload; a request that got
     * no reply gives -1 and the ErrorCode.
     */
    public abstract void onResult(int code, Object result);
}
