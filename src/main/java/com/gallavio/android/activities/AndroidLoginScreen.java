package com.gallavio.android.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import bd.com.robi.mydrive.R;

import app.messages.MessageResolver;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LoginScreenController;
import com.gallavio.client.ui.RegistrationScreen;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;

/**
 * The native login screen: server address, user name and password. The controller fills the
 * fields from the stored credentials and logs in with them; once the login succeeds it clears
 * this screen, which then goes on with the startup flow. The welcome screen may open it with
 * AUTO_LOGIN_USERNAME and AUTO_LOGIN_PASSWORD, and then it logs in at once.
 */
public class AndroidLoginScreen extends ScreenBasicFragmentActivity implements RegistrationScreen {

    private static final String TAG = "AndroidLoginScreen";

    private EditText serverField;
    private EditText usernameField;
    private EditText passwordField;

    private LoginScreenController loginController;
    private MessageResolver strings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actloginscreen);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        showUpButton();

        Controller controller = Controller.getInstance();
        strings = controller.getCoreServices();
        setTitle(strings.lookup("login_title"));

        serverField = findViewById(R.id.account_server_entry);
        usernameField = findViewById(R.id.loginscreen_lblusername);
        passwordField = findViewById(R.id.account_password_entry);

        Button loginButton = findViewById(R.id.loginscreen_btnlogin);
        loginButton.setText(strings.lookup("login_button"));
        loginButton.setOnClickListener(v -> login());

        // The keyboard's done action on the password logs in like the button.
        passwordField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                login();
                return true;
            }
            return false;
        });

        loginController = new LoginScreenController(controller, this,
                PlatformLocator.getPlatformFeatures(), PlatformLocator.getDialogManager());
        loginController.loadCredentials();

        // The server address is asked for only when none is configured yet.
        serverField.setVisibility(TextUtils.isEmpty(getServerUrl()) ? View.VISIBLE : View.GONE);

        Bundle extras = getIntent().getExtras();
        if (savedInstanceState == null && extras != null && extras.containsKey("AUTO_LOGIN_USERNAME")) {
            usernameField.setText(extras.getString("AUTO_LOGIN_USERNAME"));
            passwordField.setText(extras.getString("AUTO_LOGIN_PASSWORD"));
            login();
        }
    }

    private void login() {
        AppLogger.info(TAG, "Login requested");
        loginController.saveAccount();
    }

    /**
     * Once the controller has logged in, the login screen gives way to the next screen of the
     * startup flow.
     */
    private void openNextScreen() {
        openNextStartupScreen(TAG, "Cannot open the screen after login");
    }

    @Override
    public void clear() {
        runOnUiThread(() -> {
            passwordField.setText("");
            openNextScreen();
        });
    }

    @Override
    public String getEmail() {
        return usernameField.getText().toString();
    }

    @Override
    public String getServerUrl() {
        return serverField.getText().toString();
    }

    @Override
    public String getPassword() {
        return passwordField.getText().toString();
    }

    /**
     * The controller reads the user name through this getter.
     */
    @Override
    public String getUsername() {
        return usernameField.getText().toString();
    }

    @Override
    public void setServerUrl(String serverUrl) {
        runOnUiThread(() -> serverField.setText(serverUrl));
    }

    /**
     * The controller passes the password to show here.
     */
    @Override
    public void setPassword(String password) {
        runOnUiThread(() -> passwordField.setText(password));
    }

    @Override
    public void setUsername(String username) {
        runOnUiThread(() -> usernameField.setText(username));
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.LOGIN_SCREEN_ID;
    }
}
