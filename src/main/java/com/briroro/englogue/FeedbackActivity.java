/*
 * Lets the student write feedback and passes it, with a fixed subject, to whatever mail app
 * handles a mailto address.
 */
package com.briroro.englogue;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class FeedbackActivity extends AppCompatActivity {

    private EditText message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        message = findViewById(R.id.feedbackMessage);
    }

    /** Hands the message to a mail app, addressed to R.string.feedback_email. */
    public void sendClicked(View view) {
        // Trimmed, so a message of only spaces counts as empty and gets the field error instead of
        // an intent.
        String text = message.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            message.setError("Write your feedback");
            return;
        }
        // ACTION_SENDTO with a mailto URI limits the choice to mail apps; when none is installed,
        // the toast below shows instead.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feedback_email)));
        mail.putExtra(Intent.EXTRA_SUBJECT, "ENGlogue feedback");
        mail.putExtra(Intent.EXTRA_TEXT, text);
        try {
            startActivity(mail);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No mail app found", Toast.LENGTH_LONG).show();
        }
    }
}
