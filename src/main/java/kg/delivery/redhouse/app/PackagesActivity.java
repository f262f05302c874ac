/*
 * Shows the signed-in user's packages and keeps them in step with the server. load runs four
 * requests on one background thread and posts the results to the main thread. There, `all` is
 * replaced and render applies the selected status chip and the search text to build the list the
 * adapter shows. Chip taps, typing and pull-to-refresh all lead to render or load, and a row tap
 * opens a bottom sheet built in code. Usage events share the same background thread and are
 * throttled by a 15-minute open window and a 1.5 s typing pause.
 */
package kg.delivery.redhouse.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Главный экран: фильтры по статусу, поиск, статусы разноцветными
// бейджами, прогресс-бар и "где моя посылка?".
public class PackagesActivity extends AppCompatActivity {

    /**
     * Array order is the filter index. Chip i is tagged i, and an index f above zero selects
     * packages whose group() is f-1, so transit is group 0, ready is group 1 and delivered is
     * group 2.
     */
    private static final int[] FILTERS = {
            R.string.filter_all, R.string.filter_transit,
            R.string.filter_ready, R.string.filter_delivered};

    /**
     * One thread runs loads and events one after another, so a refresh requested during a load
     * waits instead of overlapping it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Hands background results to the UI thread and schedules the delayed search event.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Full, unfiltered list from the last successful load; render picks the visible subset from it
     * and updateChipCounts counts it.
     */
    private final List<Pkg> all = new ArrayList<>();
    private PackagesAdapter adapter;
    private SwipeRefreshLayout swipe;
    private TextView empty;
    private View banner;
    private MaterialToolbar toolbar;
    private ChipGroup chips;
    private LinearLayout announceBox;

    /**
     * Trimmed search text and the selected filter index; both start as "show everything" and are
     * read by render.
     */
    private String query = "";
    private int filter = 0;
    /**
     * Becomes true only when the first successful load is posted. Until then render shows no empty
     * message and onResume does not reload.
     */
    private boolean loadedOnce;

    /**
     * Compared ignoring case, so typing "Abc" after "abc" was logged sends nothing.
     */
    private String lastLoggedQuery = "";
    /**
     * Runs 1.5 s after the last keystroke and reads query at that moment, so only settled text is
     * considered.
     */
    private final Runnable logSearch = () -> {
        String q = query;
        if (q.length() >= 3 && !q.equalsIgnoreCase(lastLoggedQuery)) {
            lastLoggedQuery = q;
            sendEvent("search", q);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_packages);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.my_packages);
        // The first subtitle is only the login; updateChipCounts later appends the transit and
        // ready counts.
        toolbar.setSubtitle(Prefs.login(this));

        MenuItem site = toolbar.getMenu().add(R.string.open_site);
        MenuItem lang = toolbar.getMenu().add(getString(R.string.language)
                + ": " + Lang.currentName(this));
        MenuItem support = toolbar.getMenu().add(R.string.support);
        MenuItem logout = toolbar.getMenu().add(R.string.logout);
        // Keeps all four items in the overflow menu.
        for (MenuItem mi : new MenuItem[]{site, lang, support, logout}) {
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        // The items were added without ids, so clicks are matched by identity against the
        // references created above.
        toolbar.setOnMenuItemClickListener(mi -> {
            if (mi == logout) logout();
            else if (mi == site) openUrl(Prefs.server(this)
                    + "/pkgs?lang=" + Lang.current(this));
            else if (mi == lang) Lang.pick(this);
            else if (mi == support) Lang.openSupport(this);
            return true;
        });

        banner = findViewById(R.id.banner);
        announceBox = findViewById(R.id.announce_box);
        findViewById(R.id.banner_btn).setOnClickListener(v ->
                openUrl(Prefs.server(this) + "/change-password"));
        empty = findViewById(R.id.empty);

        swipe = findViewById(R.id.swipe);
        swipe.setColorSchemeResources(R.color.brand);
        // Pull-to-refresh calls load directly; both the success and error paths stop the spinner.
        swipe.setOnRefreshListener(this::load);

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // A row tap passes the tapped package to showDetails.
        adapter = new PackagesAdapter(this::showDetails);
        list.setAdapter(adapter);

        // Фильтры по статусу.
        chips = findViewById(R.id.chips);
        for (int i = 0; i < FILTERS.length; i++) {
            Chip c = new Chip(this);
            c.setId(View.generateViewId());
            // The tag holds the filter index that the checked-state listener and updateChipCounts
            // read back.
            c.setTag(i);
            c.setCheckable(true);
            c.setCheckedIconVisible(false);
            c.setText(FILTERS[i]);
            chips.addView(c);
            // Checking chip 0 matches the starting filter value of 0.
            if (i == 0) c.setChecked(true);
        }
        chips.setOnCheckedStateChangeListener((g, ids) -> {
            // If nothing is checked, the previous filter stays in place.
            if (ids.isEmpty()) return;
            filter = (int) g.findViewById(ids.get(0)).getTag();
            render();
        });

        TextInputEditText search = findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}

            public void afterTextChanged(Editable s) {
                // Trimming means leading or trailing spaces neither change the results nor count
                // toward the three-character minimum.
                query = s.toString().trim();
                render();
                // Поисковые запросы не спамят сервер: шлём только
                // когда набрано >=3 символа и после паузы 1.5с.
                main.removeCallbacks(logSearch);
                main.postDelayed(logSearch, 1500);
            }
        });

        // Каналы уведомлений и авто-проверка статусов.
        Notifier.ensureChannel(this);
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !Prefs.notifAsked(this)) {
            // The flag is saved before asking, so the user is prompted at most once whatever they
            // answer; 7 is the request code.
            Prefs.setNotifAsked(this);
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 7);
        }
        StatusCheckWorker.schedule(this);

        // Shows the spinner for the first load. loadedOnce is still false, so no empty message
        // appears before data arrives.
        swipe.setRefreshing(true);
        load();
    }

    // Открытие приложения - не чаще раза в 15 минут.
    @Override
    protected void onStart() {
        super.onStart();
        long now = System.currentTimeMillis();
        // 15 * 60_000 is 900000 ms. The time is stored before sending, so reopening within that
        // window sends nothing.
        if (now - Prefs.lastOpenLogged(this) > 15 * 60_000) {
            Prefs.setLastOpenLogged(this, now);
            sendEvent("open", null);
        }
    }

    // Телеметрия - в фоне, без влияния на UI.
    private void sendEvent(String type, String detail) {
        // Server and token are read here and captured, so the background task uses the values
        // current when the event was raised.
        String server = Prefs.server(this);
        String token = Prefs.token(this);
        // The result or any failure of event is not checked here.
        io.execute(() -> new Api(server, token).event(type, detail));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The static flag is true only between this screen's onResume and onPause.
        Updater.foreground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Updater.foreground = true;
        Updater.checkAsync(this);
        // The first resume is skipped because onCreate already started a load; later resumes
        // refresh the list.
        if (loadedOnce) load();
    }

    // Объявления - карточками под тулбаром, каждую можно закрыть.
    private void showAnnouncements(List<Announce> list) {
        // Results arrive through a posted runnable, possibly after the activity began finishing,
        // and then the views are left alone.
        if (isFinishing()) return;
        // Cards are rebuilt on every load, so an announcement missing from the new list loses its
        // card.
        announceBox.removeAllViews();
        float d = getResources().getDisplayMetrics().density;
        for (Announce a : list) {
            // Ids hidden through the close button are skipped on every later load.
            if (Prefs.announceHidden(this, a.id)) continue;
            // Показали в приложении - пуш об этом больше не нужен.
            Prefs.markAnnounceNotified(this, a.id);

            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setPadding((int) (12 * d), (int) (8 * d),
                    (int) (4 * d), (int) (8 * d));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(10 * d);
            // Urgent announcements get a different fill, border and text colour from ordinary
            // ones.
            bg.setColor(a.urgent ? 0xfffde2e2 : 0xfffff3cd);
            bg.setStroke((int) (1 * d),
                    a.urgent ? 0xffe57373 : 0xffffd54f);
            card.setBackground(bg);
            // The card spans the full width and grows with its text.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = (int) (6 * d);
            card.setLayoutParams(lp);

            TextView tv = new TextView(this);
            // Zero width with weight 1 gives the text all the space left after the 40 dp close
            // button.
            tv.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            String head = (a.urgent ? "🔴 " : "🔔 ")
                    + getString(a.urgent ? R.string.announce_urgent
                    : R.string.announce_title);
            SpannableStringBuilder sb = new SpannableStringBuilder(head + "\n" + a.text);
            // Only the heading is bold: the span ends at head.length(), before the newline.
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, head.length(), 0);
            tv.setText(sb);
            tv.setTextColor(a.urgent ? 0xff7f1d1d : 0xff664d03);
            tv.setTextSize(14);
            tv.setTextIsSelectable(true);
            card.addView(tv);

            ImageButton close = new ImageButton(this);
            close.setImageResource(
                    android.R.drawable.ic_menu_close_clear_cancel);
            close.setBackgroundColor(Color.TRANSPARENT);
            close.setContentDescription(getString(R.string.close));
            close.setOnClickListener(v -> {
                // The hide is stored first, so the card stays gone on the next load; then the view
                // is removed in place.
                Prefs.hideAnnounce(this, a.id);
                announceBox.removeView(card);
                if (announceBox.getChildCount() == 0) {
                    announceBox.setVisibility(View.GONE);
                }
            });
            card.addView(close, new LinearLayout.LayoutParams(
                    (int) (40 * d), (int) (40 * d)));

            announceBox.addView(card);
        }
        // The box is shown only if at least one card survived the hidden check; an empty list
        // hides it.
        announceBox.setVisibility(announceBox.getChildCount() > 0
                ? View.VISIBLE : View.GONE);
    }

    private void load() {
        String server = Prefs.server(this);
        String token = Prefs.token(this);
        // The four requests run in order. Any ApiException skips the rest, so the UI never shows a
        // partial result.
        io.execute(() -> {
            try {
                Api api = new Api(server, token);
                Api.Me me = api.me();
                List<Pkg> items = api.packages();
                // Support contact is stored before announcements are fetched, so a later failure
                // leaves it saved.
                Prefs.setSupport(this, api.supportWhatsapp());
                List<Announce> ann = api.announcements();

                // Posted before the list update, so the main thread handles announcements first.
                main.post(() -> showAnnouncements(ann));

                main.post(() -> {
                    // Set before render so that an empty result now shows the empty message.
                    loadedOnce = true;
                    swipe.setRefreshing(false);
                    banner.setVisibility(me.passwordChangeRequired
                            ? View.VISIBLE : View.GONE);

                    all.clear();
                    all.addAll(items);
                    Prefs.saveSnapshot(this, items);
                    // Counts are refreshed before render, so the chips and subtitle match the new
                    // list.
                    updateChipCounts();
                    render();
                });
            } catch (Api.ApiException e) {
                main.post(() -> {
                    swipe.setRefreshing(false);
                    // An auth error sends the user back to login. Other errors keep the current
                    // list and only show a toast.
                    if (e.auth) {
                        Toast.makeText(this, R.string.relogin_toast,
                                Toast.LENGTH_LONG).show();
                        logout();
                    } else {
                        Toast.makeText(this, e.text(this),
                                Toast.LENGTH_LONG).show();
                        // The error text fills the empty view only when nothing is loaded,
                        // followed by a pull-to-retry hint.
                        if (all.isEmpty()) {
                            empty.setText(e.text(this) + "\n\n"
                                    + getString(R.string.pull_to_retry));
                            empty.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Filter 0 accepts everything; otherwise filter f matches group f-1, so filter 3 (delivered)
     * matches group 2.
     */
    private boolean inFilter(Pkg p, int f) {
        if (f == 0) return true;
        return p.group() == f - 1;
    }

    private void updateChipCounts() {
        // Each chip label becomes its name, two spaces and the number of packages it matches, with
        // search ignored.
        for (int i = 0; i < chips.getChildCount(); i++) {
            Chip c = (Chip) chips.getChildAt(i);
            int f = (Integer) c.getTag();
            int n = 0;
            for (Pkg p : all) if (inFilter(p, f)) n++;
            c.setText(getString(FILTERS[f]) + "  " + n);
        }
        // With groups 0, 0 and 1 this gives transit 2 and ready 1. Ready is added to the subtitle
        // only when above zero.
        int transit = 0, ready = 0;
        for (Pkg p : all) {
            if (p.group() == 0) transit++;
            if (p.group() == 1) ready++;
        }
        String sub = Prefs.login(this) + "  ·  "
                + getString(R.string.subtitle_transit, transit);
        if (ready > 0) {
            sub += "  ·  " + getString(R.string.subtitle_ready, ready);
        }
        toolbar.setSubtitle(sub);
    }

    private void render() {
        List<Pkg> shown = new ArrayList<>();
        for (Pkg p : all) {
            // A package is shown only if it passes both the status filter and matches(query).
            if (inFilter(p, filter) && p.matches(query)) shown.add(p);
        }
        adapter.submit(shown);
        // The empty message appears only after a load. Its text separates "no packages at all"
        // from "none match the filter or search".
        if (shown.isEmpty() && loadedOnce) {
            empty.setText(getString(all.isEmpty() ? R.string.empty : R.string.empty_filter));
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
    }

    /**
     * Converts dp to pixels for this screen; at density 2.0, dp(20) is 40 px.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    // Карточка посылки с шагами статуса и остальными данными.
    private void showDetails(Pkg p) {
        // The sheet is built fresh on each tap, so it always shows the tapped package.
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        // Dots for completed stages use the package's status colour.
        int brand = ContextCompat.getColor(this, p.colorRes());
        int muted = ContextCompat.getColor(this, R.color.text_muted);
        int main_text = ContextCompat.getColor(this, R.color.text_main);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(8), dp(20), dp(24));

        TextView track = new TextView(this);
        track.setText(p.track.isEmpty() ? getString(R.string.no_track) : p.track);
        track.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        track.setTextSize(20);
        track.setTextColor(main_text);
        track.setTextIsSelectable(true);
        root.addView(track);

        TextView prod = new TextView(this);
        prod.setText(p.product.isEmpty() ? getString(R.string.no_product) : p.product);
        prod.setTextSize(15);
        prod.setTextColor(main_text);
        prod.setPadding(0, dp(4), 0, dp(16));
        root.addView(prod);

        TextView caption = new TextView(this);
        caption.setText(R.string.where_is);
        caption.setTextSize(13);
        caption.setTypeface(Typeface.DEFAULT_BOLD);
        caption.setTextColor(muted);
        caption.setPadding(0, 0, 0, dp(8));
        root.addView(caption);

        // Stages up to and including stageIndex are drawn as done; the current one is larger and
        // bold.
        int step = p.stageIndex();
        for (int i = 0; i < Pkg.STAGES.length; i++) {
            boolean done = i <= step;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(5), 0, dp(5));

            View dot = new View(this);
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            if (done) {
                gd.setColor(brand);
            } else {
                gd.setColor(Color.WHITE);
                gd.setStroke(dp(2), 0xFFCFD8DC);
            }
            dot.setBackground(gd);
            LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(
                    i == step ? dp(16) : dp(12), i == step ? dp(16) : dp(12));
            dp2.setMarginStart(i == step ? 0 : dp(2));
            dp2.setMarginEnd(dp(i == step ? 12 : 14));
            row.addView(dot, dp2);

            TextView tv = new TextView(this);
            tv.setText(Pkg.STAGE_NAMES[i]);
            tv.setTextSize(i == step ? 16 : 14);
            tv.setTextColor(done ? main_text : 0xFFB0BEC5);
            if (i == step) tv.setTypeface(Typeface.DEFAULT_BOLD);
            row.addView(tv);

            root.addView(row);
        }

        View div = new View(this);
        div.setBackgroundColor(ContextCompat.getColor(this, R.color.divider));
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
        dl.topMargin = dp(14);
        dl.bottomMargin = dp(10);
        root.addView(div, dl);

        // Optional fields appear only when present: non-empty strings, and counts or measures
        // above zero.
        if (!p.date.isEmpty()) {
            addField(root, getString(R.string.field_departed), Pkg.formatDate(p.date));
        }
        if (!p.arrival.isEmpty()) {
            addField(root, getString(R.string.field_arrival), Pkg.formatDate(p.arrival));
        }
        if (p.place > 0) {
            addField(root, getString(R.string.field_places), String.valueOf(p.place));
        }
        if (p.weight > 0) {
            addField(root, getString(R.string.field_weight),
                    getString(R.string.unit_kg, Pkg.num(p.weight)));
        }
        if (p.volume > 0) {
            addField(root, getString(R.string.field_volume),
                    getString(R.string.unit_m3, Pkg.num(p.volume)));
        }
        if (!p.customerNo.isEmpty()) {
            addField(root, getString(R.string.field_customer), p.customerNo);
        }
        if (!p.notes.isEmpty()) {
            addField(root, getString(R.string.field_notes), p.notes);
        }

        MaterialButton copy = new MaterialButton(this);
        copy.setText(R.string.copy_track);
        copy.setOnClickListener(v -> {
            ClipboardManager cm =
                    (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Copies the raw track value under the clip label "track".
            cm.setPrimaryClip(ClipData.newPlainText("track", p.track));
            Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
        });
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
        bl.topMargin = dp(16);
        root.addView(copy, bl);
        // Disabled when there is no track, since the sheet then shows a placeholder instead.
        copy.setEnabled(!p.track.isEmpty());

        // The scroll view keeps long notes or many fields reachable inside the sheet.
        NestedScrollView sv = new NestedScrollView(this);
        sv.addView(root);
        sheet.setContentView(sv);
        sheet.show();
    }

    private void addField(LinearLayout root, String k, String v) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(4), 0, dp(4));
        TextView tk = new TextView(this);
        tk.setText(k);
        tk.setTextSize(14);
        tk.setTextColor(ContextCompat.getColor(this, R.color.text_muted));
        // Key and value share the row by weights 1 and 1.4, so the right-aligned value gets about
        // 58% of the width.
        row.addView(tk, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView tv = new TextView(this);
        tv.setText(v);
        tv.setTextSize(14);
        tv.setGravity(Gravity.END);
        tv.setTextColor(ContextCompat.getColor(this, R.color.text_main));
        row.addView(tv, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.4f));
        root.addView(row);
    }

    private void openUrl(String url) {
        try {
            // If no app can open the link, the exception is swallowed and nothing happens.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
        }
    }

    private void logout() {
        // The periodic check is cancelled before the stored login is cleared.
        StatusCheckWorker.cancel(this);
        Prefs.logout(this);
        Intent i = new Intent(this, LoginActivity.class);
        i.putExtra("logout", true);
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return to this screen;
        // the "logout" extra is set to true.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running request and drops queued ones once the screen is gone;
        // a pending search log is dropped first, as it would submit to the stopped executor.
        main.removeCallbacks(logSearch);
        io.shutdownNow();
    }
}
