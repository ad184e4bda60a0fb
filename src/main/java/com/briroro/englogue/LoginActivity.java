/*
 * Entry screen: it skips straight to the player when a register number is saved; otherwise it
 * checks the form, sends the login and stores what the server returns.
 */
package com.briroro.englogue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

public class LoginActivity extends AppCompatActivity {

    private EditText regno, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the early return, since every server request, the player's included, is built
        // from this address.
        HttpHandler.server = getString(R.string.server_url);
        // The key is written only by loginCompleted, after a successful login.
        if (getSharedPreferences("loginDetail", MODE_PRIVATE).contains("regno")) {
            openPlayer();
            return;
        }
        setContentView(R.layout.activity_login);
        regno = findViewById(R.id.loginRegno);
        password = findViewById(R.id.loginPassword);
    }

    public void loginClicked(View view) {
        if (TextUtils.isEmpty(regno.getText().toString())) {
            regno.setError("Enter your Reg no");
        } else if (TextUtils.isEmpty(password.getText().toString())) {
            password.setError("Enter your password");
        } else {
            // Only the MD5 of the password is sent, never the typed text.
            HttpHandler.getInstance().login(this, regno.getText().toString(),
                    Utils.getInstance().MD5(password.getText().toString()));
        }
    }

    public void openRegister(View view) {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    /** countlist: the play counts that the server kept for this student, "" when none. */
    void loginCompleted(String regno, String countlist) {
        Utils.setPrefStr(this, "pref_user", "p_auth_regno", regno);
        // The server's count list replaces any kept on the device, which is how play counts follow
        // the student to a new install.
        Utils.setPrefStr(this, "pref_counter", "p_counter_countlist", countlist);
        getSharedPreferences("loginDetail", MODE_PRIVATE).edit().putString("regno", regno).apply();
        openPlayer();
    }

    private void openPlayer() {
        startActivity(new Intent(this, MediaPlayerActivity.class));
        // Finishes, so back from the player does not return to this screen.
        finish();
    }
}
