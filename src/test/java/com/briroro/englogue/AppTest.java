/*
 * End-to-end tests that drive the real activities under Robolectric against a server process
 * started once for the whole class. The helpers chain: register fills and submits the form opened
 * from the launcher, login submits credentials, and newStudent does both with a fresh register
 * number before starting the player that the login opened. Background work normally runs inline
 * and its results arrive when idle advances the main looper. Tests that check the screen does not
 * wait swap in the slowNetwork queue instead. The server keeps every student between tests, so
 * each test uses new register numbers.
 */
package com.briroro.englogue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app's jobs, run as a student would, against the server stand-in of stubs/ that this class starts. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Shared by every test in the class, so the server's students and count lists accumulate
     * across tests.
     */
    private static Process server;
    /**
     * Each use takes the next value, the first being 1700001, so no two registrations collide on
     * the long-lived server.
     */
    private static final AtomicInteger registerNumbers = new AtomicInteger(1700000);
    private final Context app = RuntimeEnvironment.getApplication();
    /** A slow network: with overrideExecutor(slowNetwork::add), the background work waits here until the test runs it. */
    private final List<Runnable> slowNetwork = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs the server's single source file with the same JDK. The relative path needs the
        // project root as the working directory, and with no port argument the server uses its
        // default.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/EnglogueServer.java")
                .redirectErrorStream(true).start();
        // Blocks until the server prints its first line; stderr is merged in, so a failed start
        // shows its error as the assertion message.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line.contains("listening"));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void setUp() {
        // the background work of AsyncTask runs at once; its onPostExecute at the main looper's next idle
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // what the device's decoder would know of each audio file
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // frames only as the clock moves: the player's seek bar redraws itself for as long as it plays
        ShadowChoreographer.setPaused(true);
    }

    private static void idle() {
        // Runs main-looper tasks due within the next 50 ms of simulated time, enough to deliver
        // posted AsyncTask results and list updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives the activity through create, start, resume and becoming visible; the idle
        // then delivers any result posted from onCreate.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The manifest's launcher activity, as the host starts it. */
    private Activity launch() throws Exception {
        // Taken from the manifest, so the casts to LoginActivity in the helpers also check which
        // screen is the launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
    }

    /**
     * Needs nobody logged in; otherwise the launcher skips to the player and the cast fails.
     */
    private RegisterActivity register(String regno, String password, String confirm) throws Exception {
        LoginActivity login = (LoginActivity) launch();
        login.openRegister(null);
        // The intent that the login screen just started, so the form opens as the app would open
        // it.
        RegisterActivity activity = start(RegisterActivity.class, shadowOf(login).getNextStartedActivity());
        ((EditText) activity.findViewById(R.id.editTextUserName)).setText("Asha Rao");
        ((Spinner) activity.findViewById(R.id.spinnerCampusSelect)).setSelection(1);
        ((EditText) activity.findViewById(R.id.editTextRegno)).setText(regno);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.editTextConfirmPass)).setText(confirm);
        ((Spinner) activity.findViewById(R.id.spinnerCourseSelect)).setSelection(1);
        ((RadioGroup) activity.findViewById(R.id.radioGroupSemPick)).getChildAt(2).performClick();
        // The idle lets the server's reply reach onPostExecute, which shows its toast and hides
        // the progress view.
        activity.registerClicked(null);
        idle();
        return activity;
    }

    /**
     * Like register, this needs nobody logged in: once a login succeeds, later launches open the
     * player and these fields are absent.
     */
    private Activity login(String regno, String password) throws Exception {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.loginRegno)).setText(regno);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        ((LoginActivity) login).loginClicked(null);
        idle();
        return login;
    }

    /** A new student, registered and logged in: the player screen that the login opens. */
    private MediaPlayerActivity newStudent() throws Exception {
        String regno = String.valueOf(registerNumbers.incrementAndGet());
        register(regno, "secret", "secret");
        Activity login = login(regno, "secret");
        // The player is built from the intent that the successful login started, not created
        // directly.
        return start(MediaPlayerActivity.class, shadowOf(login).getNextStartedActivity());
    }

    private static View row(MediaPlayerActivity activity, int position) {
        idle();
        // getChildAt counts visible children, so position matches the adapter position only while
        // the list is scrolled to its top.
        return ((ListView) activity.findViewById(R.id.audioListView)).getChildAt(position);
    }

    private static String played(MediaPlayerActivity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.audioCountinList)).getText().toString();
    }

    private static void tap(MediaPlayerActivity activity, int position) {
        ((ListView) activity.findViewById(R.id.audioListView)).performItemClick(row(activity, position), position, position);
        idle();
    }

    private static void download(MediaPlayerActivity activity, int position) {
        // The row's accessory button starts the lesson's download.
        row(activity, position).findViewById(R.id.btnAccessory).performClick();
        idle();
    }

    @Test
    public void newStudentRegistersLogsInAndLandsOnThePlayer() throws Exception {
        String regno = String.valueOf(registerNumbers.incrementAndGet());
        RegisterActivity registered = register(regno, "secret", "secret");
        // The toast shows the server's answer text as it came.
        assertEquals("Registered successfully. Please log in", ShadowToast.getTextOfLatestToast());
        assertTrue(registered.isFinishing());
        assertEquals(View.GONE, registered.findViewById(R.id.registerProgress).getVisibility());

        Activity login = login(regno, "secret");
        assertEquals(MediaPlayerActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals(regno, Utils.getPrefStr(app, "pref_user", "p_auth_regno"));
        // A new student has no kept count list, so the empty answer is stored as it came.
        assertEquals("", Utils.getPrefStr(app, "pref_counter", "p_counter_countlist"));

        // started again while logged in, the launcher goes straight to the player
        Activity again = launch();
        assertEquals(MediaPlayerActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginRefusesWrongPasswordUnknownNumberAndEmptyFields() throws Exception {
        String regno = String.valueOf(registerNumbers.incrementAndGet());
        register(regno, "secret", "secret");
        // A wrong password and a number never registered, 1999999, must get the same refusal.
        for (String[] attempt : new String[][]{{regno, "wrong"}, {"1999999", "secret"}}) {
            Activity login = login(attempt[0], attempt[1]);
            assertEquals("Wrong register number or password", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(login).getNextStartedActivity());
            assertFalse(login.isFinishing());
        }
        // An empty password is refused before any request is sent, so no screen is started.
        Activity login = login(regno, "");
        assertEquals("Enter your password", ((EditText) login.findViewById(R.id.loginPassword)).getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void registerRefusesTakenNumberAndInvalidForms() throws Exception {
        String regno = String.valueOf(registerNumbers.incrementAndGet());
        register(regno, "secret", "secret");
        // The same number is registered a second time: the conflict text shows and the form stays
        // open, since only a 200 finishes it.
        RegisterActivity again = register(regno, "other", "other");
        assertEquals("This register number is already registered", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        assertEquals(View.GONE, again.findViewById(R.id.registerProgress).getVisibility());

        // The mismatched confirmation is caught on the device and marks the confirm field.
        RegisterActivity mismatch = register(String.valueOf(registerNumbers.incrementAndGet()), "secret", "secreT");
        assertEquals("passwords dont match", ((EditText) mismatch.findViewById(R.id.editTextConfirmPass)).getError().toString());
        ((Spinner) mismatch.findViewById(R.id.spinnerCourseSelect)).setSelection(0);
        ((EditText) mismatch.findViewById(R.id.editTextConfirmPass)).setText("secret");
        // Index 0 of the course spinner counts as no choice.
        mismatch.registerClicked(null);
        assertEquals("Select your course", ShadowToast.getTextOfLatestToast());
        ((EditText) mismatch.findViewById(R.id.editTextRegno)).setText("123456"); // Main Campus numbers have 7 digits
        mismatch.registerClicked(null);
        // The six-digit number gets the register-number field error.
        assertEquals("Enter your Reg no", ((EditText) mismatch.findViewById(R.id.editTextRegno)).getError().toString());
        assertEquals(View.GONE, mismatch.findViewById(R.id.registerProgress).getVisibility());
    }

    @Test
    public void listShowsCatalogueAndRefreshes() throws Exception {
        MediaPlayerActivity player = newStudent();
        // The server's catalogue gives three rows; row 0 is open and row 2 locked, yet both show
        // the download button.
        assertEquals(3, ((ListView) player.findViewById(R.id.audioListView)).getCount());
        View open = row(player, 0), locked = row(player, 2);
        assertEquals("Lesson1.wav", ((TextView) open.findViewById(R.id.audioTitle)).getText().toString());
        assertEquals("Played : 0", played(player, 0));
        assertEquals(View.VISIBLE, open.findViewById(R.id.btnAccessory).getVisibility());
        assertEquals(View.VISIBLE, locked.findViewById(R.id.btnAccessory).getVisibility());

        // the saved list had a lesson fewer; the refresh waits on a slow network, then the list grows
        String saved = "AudioList_" + Utils.getPrefStr(app, "pref_user", "p_auth_regno") + ".json";
        // The saved list is cut to two lessons, then the screen is rebuilt from the file alone.
        JSONArray shorter = new JSONArray(Utils.getInstance().readJSONFile(app, saved));
        shorter.getJSONObject(0).getJSONArray("audios").remove(2);
        Utils.getInstance().writeJSONFile(app, saved, shorter.toString());
        player.initAudioList();
        assertEquals(2, ((ListView) player.findViewById(R.id.audioListView)).getCount());
        // From here the background work is queued until the test runs it.
        ShadowPausedAsyncTask.overrideExecutor(slowNetwork::add);
        ShadowToast.reset();
        Toolbar toolbar = player.findViewById(R.id.toolbar);
        // The toolbar's action_settings item triggers the audio-list refresh.
        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals(0, ShadowToast.shownToastCount()); // the screen did not wait on the network
        // Runs the queued fetch, then switches back to inline execution before idling so the
        // result is delivered.
        slowNetwork.forEach(Runnable::run);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        idle();
        // The refreshed list has the third lesson back.
        assertEquals("Lesson3.wav", ((TextView) row(player, 2).findViewById(R.id.audioTitle)).getText().toString());
        player.initAudioList(); // as a finished download does: the grown list is laid out again
        // The returned lesson starts with no plays.
        assertEquals("Played : 0", played(player, 2));

        // Nothing listens on port 1, so the connection fails, the request gives no answer and the
        // refresh shows t_unexpected.
        HttpHandler.server = "http://localhost:1/"; // the server is down
        try {
            toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
            idle();
            assertEquals(app.getString(R.string.t_unexpected), ShadowToast.getTextOfLatestToast());
        } finally {
            HttpHandler.server = app.getString(R.string.server_url);
        }
    }

    @Test
    public void downloadThenPlayRaisesTheCountThatTheServerKeeps() throws Exception {
        MediaPlayerActivity player = newStudent();
        // Clicked without idling, so the progress dialog is still up and its message, built from
        // the title, can be read.
        row(player, 0).findViewById(R.id.btnAccessory).performClick();
        assertEquals("Downloading Lesson1.wav", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        idle();
        assertTrue(new File(app.getFilesDir(), "Lesson1.wav").length() > 0);
        // After the download the list is rebuilt, and the button of a lesson already on the device
        // is hidden.
        assertEquals(View.INVISIBLE, row(player, 0).findViewById(R.id.btnAccessory).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ShadowPausedAsyncTask.overrideExecutor(slowNetwork::add);
        ShadowToast.reset();
        // The tap queues its background work instead of running it.
        tap(player, 0);
        assertEquals(0, ShadowToast.shownToastCount()); // the screen did not wait on the network
        // Runs the queued background work before the server's count list is checked below.
        slowNetwork.forEach(Runnable::run);
        assertEquals(View.VISIBLE, player.findViewById(R.id.RelativeLayout).getVisibility());
        assertEquals("Lesson1.wav", ((TextView) player.findViewById(R.id.txtSongTitle)).getText().toString());
        // The 2000 ms duration set in setUp, shown as minutes and seconds.
        assertEquals("00 : 02", ((TextView) player.findViewById(R.id.txtEndTime)).getText().toString());
        assertEquals("Played : 1", played(player, 0));
        // A direct login returns, as its answer text at index 1, the count list that the server
        // kept.
        String kept = HttpHandler.post("login", "regno", Utils.getPrefStr(app, "pref_user", "p_auth_regno"), "password", Utils.getInstance().MD5("secret"))[1];
        assertTrue(kept, kept.contains("{\"id\":\"1\",\"count\":\"1\"}"));
    }

    @Test
    public void fourPlaysAtMostLockedAndMissingFilesRefused() throws Exception {
        MediaPlayerActivity player = newStudent();
        download(player, 0);
        // Four plays are allowed, each raising the shown count by one.
        for (int play = 1; play <= 4; play++) {
            tap(player, 0);
            assertEquals("Played : " + play, played(player, 0));
        }
        // The fifth tap is refused with t_maxplay, and the count stays at four.
        tap(player, 0);
        assertEquals(app.getString(R.string.t_maxplay), ShadowToast.getTextOfLatestToast());
        assertEquals("Played : 4", played(player, 0));

        // Row 2 is locked; row 1 was never downloaded, so it gets t_404 and no play is counted.
        tap(player, 2);
        assertEquals("This file is LOCKED for use", ShadowToast.getTextOfLatestToast());
        tap(player, 1);
        assertEquals(app.getString(R.string.t_404), ShadowToast.getTextOfLatestToast());
        assertEquals("Played : 0", played(player, 1));

        // Cleared so the t_404 checked below cannot be the one from row 1.
        ShadowToast.reset();
        File missing = new File(app.getFilesDir(), "Missing.wav");
        // The server has no such file and answers 404, so the task fails without creating the
        // file.
        new DownloadTask(player, missing, "Downloading").execute(HttpHandler.server + "audio/Missing.wav");
        idle();
        assertEquals(app.getString(R.string.t_404), ShadowToast.getTextOfLatestToast());
        assertFalse(missing.exists());
    }

    @Test
    public void countsFollowTheStudentToANewInstall() throws Exception {
        MediaPlayerActivity player = newStudent();
        String regno = Utils.getPrefStr(app, "pref_user", "p_auth_regno");
        // Two plays, which the server keeps for this student.
        download(player, 0);
        tap(player, 0);
        tap(player, 0);

        // a new install: no files, no preferences
        for (File file : app.getFilesDir().listFiles()) {
            assertTrue(file.delete());
        }
        for (String prefs : new String[]{"pref_user", "pref_counter", "loginDetail"}) {
            // commit writes at once, so the preferences are empty before the next login.
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear().commit();
        }
        Activity login = login(regno, "secret");
        MediaPlayerActivity again = start(MediaPlayerActivity.class, shadowOf(login).getNextStartedActivity());
        // The count comes back from the server's list on login, though the file was not downloaded
        // again.
        assertEquals("Played : 2", played(again, 0));
    }

    @Test
    public void drawerOpensEachScreenAndLogsOut() throws Exception {
        MediaPlayerActivity player = newStudent();
        NavigationView nav = player.findViewById(R.id.nav_view);
        DrawerLayout drawer = player.findViewById(R.id.drawer_layout);
        // The menu items and the screens they start are paired by index.
        int[] items = {R.id.nav_feedback, R.id.nav_contact, R.id.nav_iconcredits, R.id.nav_logout};
        Class<?>[] screens = {FeedbackActivity.class, ContactActivity.class, CreditsActivity.class, LoginActivity.class};
        Intent[] opened = new Intent[items.length];
        for (int i = 0; i < items.length; i++) {
            // The drawer is reopened for each item, without animation.
            drawer.openDrawer(GravityCompat.START, false);
            nav.getMenu().performIdentifierAction(items[i], 0);
            opened[i] = shadowOf(player).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened[i].getComponent().getClassName());
        }
        ContactActivity contact = start(ContactActivity.class, opened[1]);
        // The contact screen's first content view shows R.string.contact_details.
        assertEquals(app.getString(R.string.contact_details), ((TextView) ((ViewGroup) contact.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());

        // logged out: the login screen asks again
        assertTrue(app.getSharedPreferences("loginDetail", Context.MODE_PRIVATE).getAll().isEmpty());
        // With loginDetail empty, the login screen stays open and shows its form.
        LoginActivity login = start(LoginActivity.class, opened[3]);
        assertFalse(login.isFinishing());
        assertNotNull(login.findViewById(R.id.loginRegno));

        FeedbackActivity feedback = start(FeedbackActivity.class, opened[0]);
        EditText message = feedback.findViewById(R.id.feedbackMessage);
        // An empty message sets a field error and starts nothing.
        feedback.sendClicked(null);
        assertNotNull(message.getError());
        assertNull(shadowOf(feedback).getNextStartedActivity());
        message.setText("More lessons, please");
        feedback.sendClicked(null);
        // A filled message starts a SENDTO intent to the feedback address, with the text as its
        // body.
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + app.getString(R.string.feedback_email), mail.getDataString());
        assertEquals("More lessons, please", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backTwiceCloses() throws Exception {
        MediaPlayerActivity player = newStudent();
        download(player, 0);
        tap(player, 0);
        // Three simulated seconds take the 2000 ms lesson to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the lesson has played to its end
        // The first back only warns; the second finishes the player.
        player.onBackPressed();
        assertEquals("Tap back to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(player.isFinishing());
        player.onBackPressed();
        assertTrue(player.isFinishing());
        idle();
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime()); // nothing is left to run: the seek bar stopped
    }
}
