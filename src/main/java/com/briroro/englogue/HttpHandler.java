package com.briroro.englogue;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Talks to the app's server: each request is a form post, answered with a status code and a text. */
public class HttpHandler {

    /** The server's address, R.string.server_url; LoginActivity, the launcher, sets it. */
    static String server;
    private static HttpHandler instance;

    static HttpHandler getInstance() {
        if (instance == null) {
            instance = new HttpHandler();
        }
        return instance;
    }

    /** Posts the name/value pairs to the server's path; returns {status code, answer}, or null when it can't be reached. */
    static String[] post(String path, String... pairs) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
            connection.setConnectTimeout(10000);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new String[]{String.valueOf(code), in == null ? "" : Utils.getInstance().convert(in)};
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** creds: register number, name, MD5 of the password, course, semester, campus. */
    public void register(final Activity activity, String[] creds) {
        new AsyncTask<String, Void, String[]>() {
            @Override
            protected String[] doInBackground(String... c) {
                return post("register", "regno", c[0], "name", c[1], "password", c[2], "course", c[3], "sem", c[4], "campus", c[5]);
            }

            @Override
            protected void onPostExecute(String[] result) {
                activity.findViewById(R.id.registerProgress).setVisibility(View.GONE);
                if (result == null) {
                    Utils.getInstance().toastText(activity, 9999);
                    return;
                }
                Toast.makeText(activity, result[1], Toast.LENGTH_LONG).show();
                if (result[0].equals("200")) {
                    activity.finish();
                }
            }
        }.execute(creds);
    }

    /** On success hands the count list that the server kept ("" when none) to loginCompleted. */
    public void login(final LoginActivity activity, final String regno, String passwordMD5) {
        new AsyncTask<String, Void, String[]>() {
            @Override
            protected String[] doInBackground(String... c) {
                return post("login", "regno", c[0], "password", c[1]);
            }

            @Override
            protected void onPostExecute(String[] result) {
                if (result == null) {
                    Utils.getInstance().toastText(activity, 9999);
                } else if (result[0].equals("200")) {
                    activity.loginCompleted(regno, result[1]);
                } else {
                    Toast.makeText(activity, result[1], Toast.LENGTH_LONG).show();
                }
            }
        }.execute(regno, passwordMD5);
    }

    /** Fetches the audio list of the student whose register number is given. */
    public static class AudioListHandler extends AsyncTask<String, Void, String> {
        private final GetAudioListCompleteInterface listener;

        public AudioListHandler(GetAudioListCompleteInterface listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... regno) {
            String[] result = post("audiolist", "regno", regno[0]);
            return result != null && result[0].equals("200") ? result[1] : "";
        }

        @Override
        protected void onPostExecute(String results) {
            listener.getAudioListCompleted(results);
        }
    }

    /** Sends a student's count list (register number, count list) for the server to keep. */
    public static class CountListHandler extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            post("countlist", "regno", params[0], "countlist", params[1]);
            return null;
        }
    }
}
