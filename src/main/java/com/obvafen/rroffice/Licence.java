package com.obvafen.rroffice;

import org.json.JSONException;
import org.json.JSONObject;

/** Whether this install may use the paid features, and the flows that change it. */
interface Licence {
    /** True while the app is unpaid. */
    boolean trial();
    /** {"pro": paid, "trial": unpaid} */
    JSONObject status() throws JSONException;
    /** Tells the user that {@code what} needs a licence, with a way to buy one. */
    void offer(String what);
    /** Starts the purchase. */
    void buy();
    /** Checks the purchase again at the user's request. */
    void restore();
    /** The purchase flow returned: check again. */
    void paid();
    /** The app came back to the front: check again. */
    void resume();
    /** Stops background work. */
    void close();
}
