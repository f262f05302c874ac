/*
 * Turns one parcel JSON object from the packages response into a Pkg through from(), which fills
 * every string field with a trimmed, never-null value and every number with a non-NaN default. The
 * instance methods then map the status code onto the STAGES pipeline for display: position, filter
 * group, color and label. Unknown codes fall back to the first stage or to the server's
 * statusName. Static helpers format dates and numbers, build the key-to-statuses map that Prefs
 * stores and StatusCheckWorker compares against, and look up stage names. STAGES and STAGE_NAMES
 * are parallel arrays and must keep the same order and length.
 */
package kg.delivery.redhouse.app;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/** A single parcel row from the packages API. */
final class Pkg {

    /** Pipeline order of the known statuses. */
    static final String[] STAGES = {
            "LEFT_WAREHOUSE_IN_CHINA", "ON_BORDER",
            "CROSSED_BORDER", "READY_FOR_PICKUP", "DELIVERED"
    };
    static final int[] STAGE_NAMES = {
            R.string.stage_china, R.string.stage_border,
            R.string.stage_crossed, R.string.stage_ready,
            R.string.stage_delivered
    };

    /**
     * All strings are non-null after from(), so the switch statements and toLowerCase calls below
     * never see null; a Pkg filled any other way needs the same guarantee.
     */
    String track, product, date, arrival, status, statusName, customerNo, notes;
    int place, progress;
    double weight, volume; // defaulted to 0, never NaN, by from()

    static Pkg from(JSONObject o) {
        Pkg p = new Pkg();
        p.track     = str(o, "trackNumber");
        p.product   = str(o, "productName");
        p.place     = o.optInt("place", 0);
        p.weight    = o.optDouble("weight", 0);
        p.volume    = o.optDouble("volumeCubicMeters", 0);
        p.date      = str(o, "dateOfDepartureFromChina");
        p.arrival   = str(o, "arrivalDate");
        p.status    = str(o, "status");
        p.statusName = str(o, "statusName");
        p.progress  = o.optInt("progress", 0);
        p.customerNo = str(o, "customerNo");
        p.notes     = str(o, "notes");
        // Resets any NaN parsed from the response to 0, so num() and later arithmetic only see
        // defined values.
        if (Double.isNaN(p.weight)) p.weight = 0;
        if (Double.isNaN(p.volume)) p.volume = 0;
        return p;
    }

    /** Trimmed string value; empty for a missing object or a JSON null. */
    private static String str(JSONObject o, String key) {
        // isNull is true both for an absent key and for a JSON null, so neither turns into the
        // text "null"; surrounding spaces are trimmed off.
        return o == null || o.isNull(key) ? "" : o.optString(key, "").trim();
    }

    /** Index in STAGES, or 0 when the status is unknown. */
    int stageIndex() {
        for (int i = 0; i < STAGES.length; i++)
            if (STAGES[i].equals(status)) return i;
        return 0;
    }

    /** 0 = in transit, 1 = ready for pickup, 2 = delivered. */
    int group() {
        // Unknown and empty statuses fall into group 0 together with parcels in transit.
        switch (status) {
            case "READY_FOR_PICKUP": return 1;
            case "DELIVERED": return 2;
            default: return 0;
        }
    }

    int colorRes() {
        switch (status) {
            case "ON_BORDER": return R.color.st_border;
            case "CROSSED_BORDER": return R.color.st_crossed;
            case "READY_FOR_PICKUP": return R.color.st_ready;
            case "DELIVERED": return R.color.st_delivered;
            // Unknown statuses get the first stage's color, matching stageIndex's fallback to 0.
            default: return R.color.st_china;
        }
    }

    /** Short label for the status. */
    String shortStatus(Context c) {
        switch (status) {
            // Only the first stage has a separate short string; the other stages reuse their full
            // stage names.
            case "LEFT_WAREHOUSE_IN_CHINA": return c.getString(R.string.short_china);
            case "ON_BORDER": return c.getString(R.string.stage_border);
            case "CROSSED_BORDER": return c.getString(R.string.stage_crossed);
            case "READY_FOR_PICKUP": return c.getString(R.string.stage_ready);
            case "DELIVERED": return c.getString(R.string.stage_delivered);
            // Unknown codes show the server-sent statusName, or a dash when that is empty as well.
            default: return statusName.isEmpty() ? "—" : statusName;
        }
    }

    static String formatDate(String iso) {
        // Expects a yyyy-MM-dd prefix and reorders it to dd.MM.yyyy, ignoring anything after the
        // tenth character; shorter text is returned unchanged and null becomes empty.
        if (iso == null || iso.length() < 10) return iso == null ? "" : iso;
        return iso.substring(8, 10) + "." + iso.substring(5, 7) + "." + iso.substring(0, 4);
    }

    static String num(double v) {
        // Whole values drop the decimals, e.g. 3.0 gives "3"; others get two decimals in the
        // default locale with trailing zeros cut, e.g. 1.5 gives "1.50" then "1.5", and 1.234
        // gives "1.23"; a separator left bare goes too, so 0.999 gives "1".
        return v == Math.rint(v) ? String.valueOf((long) v)
                : String.format(Locale.getDefault(), "%.2f", v).replaceAll("[.,]?0+$", "");
    }

    /** Snapshot key: the track, or the product name for a row without one. */
    String key() {
        return track.isEmpty() ? product : track;
    }

    /** Snapshot for status-change notifications: track (or product) → comma-joined statuses. */
    static Map<String, String> statusMap(List<Pkg> list) {
        Map<String, Set<String>> m = new HashMap<>();
        for (Pkg p : list) {
            // The same key StatusCheckWorker compares against.
            String k = p.key();
            // TreeSet drops duplicates and sorts, so two rows on one key with ON_BORDER and
            // DELIVERED store "DELIVERED,ON_BORDER" whatever the row order.
            m.computeIfAbsent(k, x -> new TreeSet<>()).add(p.status);
        }
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, Set<String>> e : m.entrySet())
            out.put(e.getKey(), String.join(",", e.getValue()));
        return out;
    }

    /** Localized stage name for a status, or the status itself when unknown. */
    static String stageName(Context c, String s) {
        for (int i = 0; i < STAGES.length; i++)
            if (STAGES[i].equals(s)) return c.getString(STAGE_NAMES[i]);
        return s;
    }

    /** Index in STAGES, or -1 when the status is unknown. */
    static int stageOf(String s) {
        for (int i = 0; i < STAGES.length; i++)
            if (STAGES[i].equals(s)) return i;
        // Unlike stageIndex, an unknown status gives -1, so callers can tell it apart from the
        // first stage.
        return -1;
    }

    /** Case-insensitive match against track, product or customer code. */
    boolean matches(String q) {
        // An empty query matches every parcel; Locale.ROOT keeps case folding independent of the
        // device language.
        if (q.isEmpty()) return true;
        q = q.toLowerCase(Locale.ROOT);
        return track.toLowerCase(Locale.ROOT).contains(q)
                || product.toLowerCase(Locale.ROOT).contains(q)
                || customerNo.toLowerCase(Locale.ROOT).contains(q);
    }
}
