/*
 * Builds one announcement from a JSON object, defaulting to id 0, empty trimmed text and
 * non-urgent when fields are absent or null.
 */
package kg.delivery.redhouse.app;

import org.json.JSONObject;

/** One remote announcement. */
final class Announce {
    long id;
    String text;
    boolean urgent;

    static Announce from(JSONObject object) {
        Announce a = new Announce();
        a.id = object.optLong("id", 0);
        a.text = object.isNull("text") ? "" : object.optString("text", "").trim();
        a.urgent = object.optBoolean("urgent", false);
        return a;
    }
}
