/*
 * Keeps the UI language to one of three tags, resolving the current one from the AppCompat
 * application locales, then the saved preference, then the system locale, with ru as fallback.
 * pick shows a chooser that saves the chosen tag and applies it app-wide. wrap builds a
 * locale-configured context from the same first two sources, but leaves the context unchanged when
 * neither is set and does not limit tags to the supported list. openSupport opens a WhatsApp chat
 * link for the saved support number.
 */
package kg.delivery.redhouse.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;
import java.util.Locale;

/** UI languages with proper right-to-left support (Uighur is RTL). */
final class Lang {
    /**
     * TAGS and NAMES are parallel arrays; index i in one must match index i in the other.
     */
    static final String[] TAGS = {"ru", "ky", "ug"};
    static final String[] NAMES = {"Русский", "Кыргызча", "ئۇيغۇرچە"};

    private Lang() {
    }

    static String current(Context context) {
        LocaleListCompat applied = AppCompatDelegate.getApplicationLocales();
        if (!applied.isEmpty() && applied.get(0) != null) {
            return supported(applied.get(0).getLanguage());
        }
        // A saved tag is returned as stored, without the supported() check.
        String selected = Prefs.lang(context);
        if (!selected.isEmpty()) {
            return selected;
        }
        return supported(context.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    static String currentName(Context context) {
        int index = Arrays.asList(TAGS).indexOf(current(context));
        // indexOf gives -1 for a tag outside TAGS; clamping shows the first name instead of
        // throwing.
        return NAMES[Math.max(index, 0)];
    }

    private static String supported(String tag) {
        return Arrays.asList(TAGS).contains(tag) ? tag : "ru";
    }

    static void pick(Activity activity) {
        // If current returns a tag outside TAGS, checked is -1 and no item is preselected.
        int checked = Arrays.asList(TAGS).indexOf(current(activity));
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.language)
                .setSingleChoiceItems(NAMES, checked, (dialog, which) -> {
                    dialog.dismiss();
                    String tag = TAGS[which];
                    // Saved before applying, so current and wrap can fall back to it when the
                    // application locale list is empty.
                    Prefs.setLang(activity, tag);
                    AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag));
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /** Applies the app locale, or the saved one, to the given context. */
    static Context wrap(Context context) {
        String tag = "";
        LocaleListCompat applied = AppCompatDelegate.getApplicationLocales();
        if (!applied.isEmpty() && applied.get(0) != null) {
            tag = applied.get(0).getLanguage();
        }
        if (tag.isEmpty()) tag = Prefs.lang(context);
        // With no applied or saved tag the context is returned as is, keeping the system locale.
        if (tag.isEmpty()) return context;

        Locale locale = Locale.forLanguageTag(tag);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        // Taking the layout direction from the locale makes ug lay out right-to-left.
        configuration.setLayoutDirection(locale);
        return context.createConfigurationContext(configuration);
    }

    /** Open the operator WhatsApp chat; does nothing until a number is known. */
    static void openSupport(Activity activity) {
        String number = Prefs.support(activity);
        if (number.isEmpty()) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/" + number)));
        } catch (Exception ignored) {
            // No handler for the URI; the help button simply does nothing.
        }
    }
}
