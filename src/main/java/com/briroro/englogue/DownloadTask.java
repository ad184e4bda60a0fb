/*
 * Fetches one URL into a file on a background thread while a modal progress dialog shows. On
 * success a MediaPlayerActivity caller rebuilds its list; on failure a toast shows.
 */
package com.briroro.englogue;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads a link into outputFile behind a progress dialog showing text; on failure no file stays and t_404 shows. */
public class DownloadTask extends AsyncTask<String, Void, Boolean> {

    private final Context context;
    private final File outputFile;
    private final String text;
    private ProgressDialog dialog;

    public DownloadTask(Context context, File outputFile, String text) {
        this.context = context;
        this.outputFile = outputFile;
        this.text = text;
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(context);
        dialog.setMessage(text);
        // Not cancelable, so the screen stays blocked until onPostExecute dismisses the dialog.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected Boolean doInBackground(String... link) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(link[0]).openConnection();
            // Any status but 200 fails before the output stream is opened, so no file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[8192];
                // Copies in 8192-byte chunks until read returns -1, and both streams close before
                // true is returned.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Removes the partly written file, so a broken download leaves no file behind.
            outputFile.delete();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean done) {
        dialog.dismiss();
        // Only a caller that is the player rebuilds its list; any other context just sees the
        // dialog close.
        if (!done) {
            Utils.getInstance().toastText(context, 2002);
        } else if (context instanceof MediaPlayerActivity) {
            ((MediaPlayerActivity) context).initAudioList();
        }
    }
}
