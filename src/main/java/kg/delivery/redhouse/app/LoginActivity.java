/*
 * Runs the sign-in screen: with a stored session and no logout extra on the launching intent it
 * goes straight to the package list; otherwise it fills the form from saved preferences. submit
 * validates the fields on the main thread, calls Api.signIn on a single-thread executor and posts
 * the outcome back through a main-looper Handler. Success stores the session and opens
 * PackagesActivity; failure clears the password and shows the localized error. The screen also
 * sets Updater.foreground on resume and pause and shuts the executor down when destroyed.
 */
package kg.delivery.redhouse.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Sign-in screen: posts credentials on the worker thread and stores the
 *  returned session token. */
public class LoginActivity extends AppCompatActivity {
    /**
     * One worker thread runs sign-in attempts one at a time; it is shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    private TextInputEditText login;
    private TextInputEditText password;
    private TextInputEditText server;
    private TextInputLayout serverLayout;
    private TextView error;
    private MaterialButton signIn;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A valid session skips the form, so it skips the async updater too.
        if (Prefs.hasSession(this) && !getIntent().getBooleanExtra("logout", false)) {
            // openPackages finishes this activity, so returning here skips inflating the layout.
            openPackages();
            return;
        }
        setContentView(R.layout.activity_login);

        login = findViewById(R.id.login);
        password = findViewById(R.id.password);
        server = findViewById(R.id.server);
        serverLayout = findViewById(R.id.server_layout);
        error = findViewById(R.id.error);
        signIn = findViewById(R.id.sign_in);
        progress = findViewById(R.id.progress);

        // Filled from the last saved values; the password is never restored.
        login.setText(Prefs.login(this));
        server.setText(Prefs.server(this));
        // A built-in server makes the address field redundant.
        if (!BuildConfig.SERVER_URL.isEmpty()) serverLayout.setVisibility(View.GONE);

        MaterialButton lang = findViewById(R.id.lang);
        lang.setText("🌐 " + Lang.currentName(this));
        lang.setOnClickListener(v -> Lang.pick(this));

        View support = findViewById(R.id.support);
        // Hidden until a support number is known.
        support.setVisibility(Prefs.support(this).isEmpty() ? View.GONE : View.VISIBLE);
        support.setOnClickListener(v -> Lang.openSupport(this));

        signIn.setOnClickListener(v -> submit());
        // An update check starts each time the form is created.
        Updater.checkAsync(this);
        password.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The key, like the button, starts nothing while an attempt is running.
                if (signIn.isEnabled()) submit();
                return true;
            }
            return false;
        });
    }

    private static String text(TextInputEditText field) {
        // A null Editable counts as empty; surrounding spaces are trimmed.
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    private void submit() {
        String loginText = text(login);
        // The password is read untrimmed, so leading or trailing spaces are sent as typed.
        String passwordText = password.getText() == null ? "" : password.getText().toString();
        // The server field holds the saved address even while hidden, so normalize decides
        // validity whether or not it is shown.
        String base = Api.normalize(text(server));
        if (loginText.isEmpty() || passwordText.isEmpty()) {
            showError(getString(R.string.err_login_empty));
            return;
        }
        // An invalid address reveals the server field even with a built-in server, so it can be
        // corrected.
        if (base.isEmpty()) {
            serverLayout.setVisibility(View.VISIBLE);
            showError(getString(R.string.err_server_https));
            return;
        }
        // Disabling the button first keeps a second tap from queuing another attempt while this
        // one runs.
        setBusy(true);
        io.execute(() -> {
            try {
                String token = Api.signIn(base, loginText, passwordText);
                // Cleared before saving, so the flag is false whatever the save outcome.
                Prefs.setSignInNotified(this, false);
                if (!Prefs.save(this, base, loginText, token)) {
                    // Cannot persist the issued session: revoke it immediately so
                    // it does not stay valid unused.
                    new Api(base, token).revokeAsync();
                    throw new Api.ApiException(R.string.err_save_session, false);
                }
                // UI work returns to the main thread; the password field is emptied before
                // leaving.
                main.post(() -> {
                    password.setText("");
                    openPackages();
                });
            } catch (Api.ApiException e) {
                // Only ApiException is caught because signIn turns every other failure into one.
                main.post(() -> {
                    setBusy(false);
                    // The password is cleared after every failed attempt; the server
                    // field is shown only for non-credential failures without a built-in server.
                    password.setText("");
                    if (!e.auth && BuildConfig.SERVER_URL.isEmpty()) {
                        serverLayout.setVisibility(View.VISIBLE);
                    }
                    showError(e.text(this));
                });
            }
        });
    }

    private void setBusy(boolean busy) {
        signIn.setEnabled(!busy);
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        // Hiding the previous error while busy keeps a stale message off screen during a new
        // attempt.
        if (busy) error.setVisibility(View.GONE);
    }

    private void showError(String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    private void openPackages() {
        startActivity(new Intent(this, PackagesActivity.class));
        // finish removes the login screen, so Back from the package list does not return here.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running sign-in task and drops any queued one.
        io.shutdownNow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the app as in the foreground for Updater while this screen is resumed; onPause
        // clears it again.
        Updater.foreground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Updater.foreground = false;
    }
}
