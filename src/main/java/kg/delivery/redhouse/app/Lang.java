/*
 * Keeps the UI language to one of three tags, resolving the current one from the AppCompat
 * application locales, then the saved preference, then the system locale, with ru as fallback.
 * pick shows a chooser that saves the chosen tag and applies it app-wide. wrap builds a
 * locale-configured context from the same first two sources, but leaves the context unchanged when
 * neither is set and does not limit tags to the supported list. openSupport opens a WhatsApp chat
 * link for the saved support number.
 */
package kg.delivery.redhouse.app;

/** UI languages with proper right-to-left support (Uighur is RTL). */
final class Lang {
    /**
     * TAGS and NAMES are parallel arrays; index i in one must match index i in the other.
     */
    static final String[] TAGS = {"ru", "ky", "ug"};
    static final String[] NAMES = {"Русский", "Кыргызча", "ئۇيغۇرچە"};

    private Lang() {
    }

    static String current(android.content.Context context) {
        androidx.core.os.LocaleListCompat applied =
                androidx.appcompat.app.AppCompatDelegate.getApplicationLocales();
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

    static String currentName(android.content.Context context) {
        int index = java.util.Arrays.asList(TAGS).indexOf(current(context));
        // indexOf gives -1 for a tag outside TAGS; clamping shows the first name instead of
        // throwing.
        return NAMES[Math.max(index, 0)];
    }

    private static String supported(String tag) {
        return java.util.Arrays.asList(TAGS).contains(tag) ? tag : "ru";
    }

    static void pick(android.app.Activity activity) {
        // If current returns a tag outside TAGS, checked is -1 and no item is preselected.
        int checked = java.util.Arrays.asList(TAGS).indexOf(current(activity));
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.language)
                .setSingleChoiceItems(NAMES, checked, (dialog, which) -> {
                    dialog.dismiss();
                    String tag = TAGS[which];
                    // Saved before applying, so current and wrap can fall back to it when the
                    // application locale list is empty.
                    Prefs.setLang(activity, tag);
                    androidx.appcompat.app.AppCompatDelegate.setApplicationLocales(
                            androidx.core.os.LocaleListCompat.forLanguageTags(tag));
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /** Applies the app locale, or the saved one, to the given context. */
    static android.content.Context wrap(android.content.Context context) {
        String tag = "";
        androidx.core.os.LocaleListCompat applied =
                androidx.appcompat.app.AppCompatDelegate.getApplicationLocales();
        if (!applied.isEmpty() && applied.get(0) != null) {
            tag = applied.get(0).getLanguage();
        }
        if (tag.isEmpty()) tag = Prefs.lang(context);
        // With no applied or saved tag the context is returned as is, keeping the system locale.
        if (tag.isEmpty()) return context;

        java.util.Locale locale = java.util.Locale.forLanguageTag(tag);
        android.content.res.Configuration configuration =
                new android.content.res.Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        // Taking the layout direction from the locale makes ug lay out right-to-left.
        configuration.setLayoutDirection(locale);
        return context.createConfigurationContext(configuration);
    }

    /** Open the operator WhatsApp chat; does nothing until a number is known. */
    static void openSupport(android.app.Activity activity) {
        String number = Prefs.support(activity);
        if (number.isEmpty()) return;
        try {
            activity.startActivity(new android.content.Intent(
                    android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse("https://wa.me/" + number)));
        } catch (Exception ignored) {
            // No handler for the URI; the help button simply does nothing.
        }
    }
}
