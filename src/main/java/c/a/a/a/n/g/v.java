/*
 * Single-method contract that turns a response and its JSON object into a t, and may throw
 * JSONException.
 */
package c.a.a.a.n.g;

import org.json.JSONException;
import org.json.JSONObject;

public interface v {
    t a(c.a.a.a.n.b.k response, JSONObject data) throws JSONException;
}
