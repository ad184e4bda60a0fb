/*
 * Shows a per-user list of audio entries, plays the ones that have been downloaded, and keeps a
 * per-entry play-count file that is synced with a server. onCreate builds both JSON file names
 * from the stored user id, binds the adapter, and loads the list from the cached audio file,
 * fetching it when that file is absent. It then reconciles the count file with a preference copy
 * and uploads the counts. Tapping an unlocked row starts asynchronous playback through initView
 * and onPrepared, raises the count through checkAndPlayAudio, reloads the list and uploads the
 * counts again. audioList is shared with the adapter and is refilled in place, so updateList only
 * has to notify the adapter.
 */
package com.briroro.englogue;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayerActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, MediaPlayer.OnPreparedListener {

    /**
     * Static and set in onCreate; every file read or write and every server request below depends
     * on these values.
     */
    private static String USER_ID, FILE_AUDIOLIST, FILE_COUNTLIST;

    private MediaPlayer mp;
    private TextView txtAudioStartTime, txtAudioEndTime, txtAudioTitle;
    private SeekBar seekBar;
    private ListView listView;
    private RelativeLayout mediaPlayerLayout;
    /**
     * Created on the UI thread during construction, so the seek-bar updates it posts run on that
     * thread.
     */
    private Handler durationHandler = new Handler();
    /**
     * Never reset, so the count covers the activity's whole lifetime.
     */
    private int exitCount = 0;
    AudioListAdapter listAdapter;
    /**
     * The adapter is built on this same list object, and createListArray clears and refills it
     * rather than replacing it, so the adapter keeps seeing the current data.
     */
    List<AudioList> audioList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mediaplayer);
        Toolbar lToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(lToolbar);
        setTitle("ENGlogue");

        DrawerLayout lDrawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle lToggle = new ActionBarDrawerToggle(
                this, lDrawer, lToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        lDrawer.addDrawerListener(lToggle);
        lToggle.syncState();
        NavigationView lNavigationView = findViewById(R.id.nav_view);
        lNavigationView.setNavigationItemSelectedListener(this);

        //assign values
        mediaPlayerLayout = findViewById(R.id.RelativeLayout);
        txtAudioTitle = findViewById(R.id.txtSongTitle);
        txtAudioStartTime = findViewById(R.id.txtStartTime);
        txtAudioEndTime = findViewById(R.id.txtEndTime);
        seekBar = findViewById(R.id.Seekbar123);

        listView = findViewById(R.id.audioListView);

        USER_ID = Utils.getPrefStr(getApplicationContext(),"pref_user","p_auth_regno");
        FILE_AUDIOLIST = "AudioList_"+USER_ID+".json";
        FILE_COUNTLIST = "CountList+"+USER_ID+".json";

        // The adapter must exist before initAudioList, because initAudioList ends in updateList,
        // which notifies it.
        initListView();
        initAudioList();
        // Reconciles the count file with the preference copy before requestUpdateCountList reads
        // and uploads that file.
        updateCountlist();
        requestUpdateCountList();
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // The first back press outside the drawer only shows a toast. The second releases the
            // player and leaves the screen, with the player set to null so the seek-bar loop
            // stops.
            exitCount++;
            if(exitCount == 2){
                if (mp != null) {
                    if (mp.isPlaying()) {
                        mp.stop();
                    }
                    mp.release();
                    mp = null;
                }
                finish();
                moveTaskToBack(true);
            }else{
                Toast.makeText(this,"Tap back to exit",Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item with id action_settings re-fetches the audio list rather than opening settings.
        if (item.getItemId() == R.id.action_settings) {
            refreshList();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            case R.id.nav_feedback:
                startActivity(new Intent(this,FeedbackActivity.class));
                break;

            case R.id.nav_contact:
                startActivity(new Intent(this,ContactActivity.class));
                break;

            case R.id.nav_iconcredits:
                startActivity(new Intent(this,CreditsActivity.class));
                break;

            case R.id.nav_logout:
                // Logout clears the "loginDetail" preferences and opens the login screen; this
                // activity is not finished.
                getSharedPreferences("loginDetail",MODE_PRIVATE).edit().clear().apply();
                startActivity(new Intent(this,LoginActivity.class));
                break;
        }

        // Reached for every item, including ones that match no case, so the drawer always closes.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer media) {
        mediaPlayerLayout.setVisibility(View.VISIBLE);
        mp.start();
        double finaltime = mp.getDuration();
        // Duration is in milliseconds, so the seek bar's range and the progress set by
        // updateSeekBarTime share one unit.
        seekBar.setMax((int) finaltime);
        seekBar.setClickable(false);

        // Starts the self-repeating position update right away instead of waiting 30 ms.
        updateSeekBarTime.run();

        // Example: a duration of 185000 ms gives floor(185000/1000/60) = 3 and 185 % 60 = 5, so
        // the text reads "03 : 05".
        String total = String.format(Locale.ENGLISH, "%02d : %02d", (int) Math.floor(finaltime/1000/60),
                (int) Math.floor(finaltime/1000%60));
        txtAudioEndTime.setText(total);
    }

    /**
     * Fills rows from the outer audioList, not from the adapter's own copy, so the row state
     * tracks whatever createListArray last loaded.
     */
    public class AudioListAdapter extends ArrayAdapter<AudioList> {

        private int layout;

        public AudioListAdapter(Context context, int resource, List<AudioList> objects) {
            super(context, resource, objects);
            layout = resource;

        }

        @Override
        @NonNull
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder mainViewHolder;
            if(convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(layout, parent, false);
                mainViewHolder = new ViewHolder();
                convertView.setTag(mainViewHolder);
            } else {
                mainViewHolder = (ViewHolder) convertView.getTag();
            }

            AudioList audioListItem = audioList.get(position);
            String count = "Played : "+audioListItem.count;

            // The holder's views are looked up again on every call, so a reused row never keeps
            // stale references.
            mainViewHolder.audioTitle = convertView.findViewById(R.id.audioTitle);
            mainViewHolder.audioCount = convertView.findViewById(R.id.audioCountinList);
            mainViewHolder.accessoryBtn = convertView.findViewById(R.id.btnAccessory);

            mainViewHolder.audioTitle.setText(audioListItem.title);
            mainViewHolder.audioCount.setText(count);

            // Unlocked entries hide the button once their file exists and show a download icon
            // while it is missing. Locked entries show a lock icon.
            if(audioListItem.disp) {
                if(Utils.getInstance().isAudioExists(getApplicationContext(), audioListItem.title)){
                    mainViewHolder.accessoryBtn.setVisibility(View.INVISIBLE);
                }else{
                    mainViewHolder.accessoryBtn.setImageResource(R.drawable.ic_download);
                    mainViewHolder.accessoryBtn.setVisibility(View.VISIBLE);
                }
            } else {
                mainViewHolder.accessoryBtn.setImageResource(R.drawable.ic_lock);
                mainViewHolder.accessoryBtn.setVisibility(View.VISIBLE);
            }

            mainViewHolder.accessoryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checks disp at click time for the captured position, so a tap on the lock
                    // icon does nothing.
                    if (audioList.get(position).disp) {
                        downloadFile(position);
                    }
                }
            });

            return convertView;
        }

        public class ViewHolder {
            TextView audioTitle, audioCount;
            ImageButton accessoryBtn;
        }

        @Override
        public int getViewTypeCount() {
            // A ListView needs at least one view type, so an empty list reports 1.
            return getCount() == 0 ? 1 : getCount();
        }

        @Override
        public int getItemViewType(int position) {
            // IGNORE_ITEM_VIEW_TYPE tells the ListView not to recycle these row views.
            return IGNORE_ITEM_VIEW_TYPE;
        }

    }

    /**
     * Builds a fresh adapter, then fetches the list. The fetch callback writes the file and calls
     * initAudioList, which repopulates audioList.
     */
    public void refreshList() {
        initListView();
        requestAudioList();
    }

    public void initAudioList() {

        // With a cached list, a zero-count file is created if none exists yet, so that
        // createListArray can look up a count for each id.
        if (Utils.getInstance().isFileExists(getApplicationContext(), FILE_AUDIOLIST)){
            String savedJobject = Utils.getInstance().readJSONFile(getApplicationContext(),FILE_AUDIOLIST);

            if(!Utils.getInstance().isFileExists(getApplicationContext(),FILE_COUNTLIST)) {
                createCountList();
            }

            Utils.getInstance().checkCountListValidity(getApplicationContext(),FILE_AUDIOLIST,FILE_COUNTLIST);
            createListArray(savedJobject);
        } else {
            // Without a cache the list stays as it is until the request's callback writes the file
            // and calls this method again.
            requestAudioList();
        }
        updateList();
    }

    private void initListView() {
        listAdapter = new AudioListAdapter(this, R.layout.custom_list_view, audioList);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if(audioList.get(position).disp) {
                    initView(position);
                    checkAndPlayAudio(position);
                    initAudioList();
                    requestUpdateCountList();
                }else{
                    Toast.makeText(MediaPlayerActivity.this,"This file is LOCKED for use",Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void requestAudioList() {
        try {
            new HttpHandler.AudioListHandler(new GetAudioListCompleteInterface() {
                @Override
                public void getAudioListCompleted(String results) {
                    // An empty response writes nothing, so any earlier cached list is kept.
                    if(results.length() != 0) {
                        Utils.getInstance().writeJSONFile(getApplicationContext(), FILE_AUDIOLIST, results);
                        initAudioList();
                    } else {
                        Utils.getInstance().toastText(getApplicationContext(),9999);
                    }
                }
            }).execute(USER_ID);
        } catch (Exception e) {
            Utils.getInstance().toastText(getApplicationContext(),9999);
            e.printStackTrace();
        }
    }

    private void updateList() {
        // notifyDataSetChanged is called explicitly because audioList is modified directly, not
        // through the adapter's add or clear methods.
        listAdapter.setNotifyOnChange(false);
        listAdapter.notifyDataSetChanged();
    }

    public void updateCountlist(){
        Context lContext = getApplicationContext();

        // Both this preference string and the count file are expected to be JSON arrays whose
        // first object holds "total" as a numeric string.
        String pref_countlist = Utils.getPrefStr(lContext,"pref_counter","p_counter_countlist");

        // With no preference copy there is nothing to compare, so the file is left as it is.
        if(pref_countlist.length() == 0){
            return;
        }

        if (Utils.getInstance().isFileExists(lContext, FILE_COUNTLIST)) {
            try {
                String countlist = Utils.getInstance().readJSONFile(lContext, FILE_COUNTLIST);

                JSONArray pref_jarr = new JSONArray(pref_countlist);
                JSONObject pref_jobj = pref_jarr.getJSONObject(0);
                int preftotal = Integer.valueOf(pref_jobj.getString("total"));

                JSONArray disp_jarr = new JSONArray(countlist);
                JSONObject disp_jobj = disp_jarr.getJSONObject(0);
                int disptotal = Integer.valueOf(disp_jobj.getString("total"));

                // The larger total wins. For example, a preference total of 7 against a file total
                // of 5 overwrites the file, while 5 against 7 uploads the file instead. Equal
                // totals change nothing.
                if (preftotal > disptotal) {
                    Utils.getInstance().writeJSONFile(lContext, FILE_COUNTLIST, pref_countlist);
                } else if (disptotal > preftotal) {
                    requestUpdateCountList();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Utils.getInstance().writeJSONFile(lContext, FILE_COUNTLIST, pref_countlist);
        }
    }

    /**
     * Builds a zero-count file from the cached list's ids, for example
     * [{"total":"0","counter":[{"id":"a1","count":"0"},{"id":"a2","count":"0"}]}] for two entries.
     */
    public void createCountList() {
        if(!Utils.getInstance().isFileExists(getApplicationContext(),FILE_AUDIOLIST)) {
            return;
        }
        try {
            String savedJobject = Utils.getInstance().readJSONFile(getApplicationContext(),FILE_AUDIOLIST);

            JSONArray jarray = new JSONArray(savedJobject);

            JSONObject jobj = jarray.getJSONObject(0);
            JSONArray audios = jobj.getJSONArray("audios");

            JSONArray json_countlists = new JSONArray();
            JSONObject countObj;
            JSONArray array = new JSONArray();

            for (int i=0; i<audios.length(); i++) {
                JSONObject audio = audios.getJSONObject(i);
                countObj = new JSONObject();
                countObj.put("id",audio.getString("id"));
                countObj.put("count","0");
                array.put(countObj);
            }
            countObj = new JSONObject();
            countObj.put("total","0");
            countObj.put("counter",array);
            json_countlists.put(countObj);

            Utils.getInstance().writeJSONFile(getApplicationContext(),FILE_COUNTLIST,json_countlists.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void requestUpdateCountList() {
        try {
            String countlist = Utils.getInstance().readJSONFile(getApplicationContext(),FILE_COUNTLIST);
            // Sends the whole count file together with the user id; any failure is only logged.
            new HttpHandler.CountListHandler().execute(USER_ID,countlist);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void downloadFile(int index) {

        // Does nothing if the file already exists, so repeated taps do not download it again.
        if(!Utils.getInstance().isAudioExists(getApplicationContext(),audioList.get(index).title)) {

            File outputFile = new File(getFilesDir(), audioList.get(index).title);
            // The title becomes the file name. A title such as "../x" resolves outside the files
            // directory and is turned down with a toast.
            if (!isInFilesDir(outputFile)) {
                Utils.getInstance().toastText(getApplicationContext(),2002);
                return;
            }
            DownloadTask downloadTask = new DownloadTask(MediaPlayerActivity.this, outputFile, "Downloading "+audioList.get(index).title);
            downloadTask.execute(audioList.get(index).link);
        }
    }

    private boolean isInFilesDir(File file) {
        try {
            // The trailing separator keeps a sibling such as ".../files2/a" from matching the
            // prefix ".../files".
            String base = getFilesDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Re-posts itself every 30 ms while mp is non-null. Setting mp to null on release ends the
     * loop.
     */
    private Runnable updateSeekBarTime = new Runnable() {
        @Override
        public void run() {
            if (mp != null) {
                double timeElapsed = mp.getCurrentPosition();
                seekBar.setProgress((int) timeElapsed);
                String time = String.format(Locale.ENGLISH, "%02d : %02d", (int) Math.floor(timeElapsed/1000/60),
                        (int) Math.floor(timeElapsed/1000%60));
                txtAudioStartTime.setText(time);
                durationHandler.postDelayed(this, 30);
            }
        }
    };

    public void initView(int index) {
        final AudioList audioListItem = audioList.get(index);

        // This read comes before checkAndPlayAudio raises the count. A count of 3 therefore still
        // plays and is raised to 4, and the next tap on that entry is refused here.
        int count = Integer.valueOf(Utils.getInstance().getCountNumberWithAudioID(getApplicationContext(), FILE_COUNTLIST, audioListItem.id));

        if (count >= 4) {
            Utils.getInstance().toastText(getApplicationContext(),2001);
            return;
        }

        // Plays only a file that exists and resolves inside the app's files directory. Otherwise a
        // toast is shown and any current player is left running.
        if (Utils.getInstance().isAudioExists(getApplicationContext(), audioListItem.title)
                && isInFilesDir(new File(getFilesDir(), audioListItem.title))) {
            // The previous player is stopped and released first, so only one player exists at a
            // time.
            if (mp != null) {
                if (mp.isPlaying()) {
                    mp.stop();
                }
                mp.release();
                mp = null;
            }

            try {
                mp = new MediaPlayer();
                mp.setDataSource(this, Uri.parse(getFilesDir()+"/"+audioListItem.title));
                txtAudioTitle.setText(audioListItem.title);
                mp.setOnPreparedListener(this);
                // Preparation is asynchronous, and onPrepared starts playback and updates the
                // controls.
                mp.prepareAsync();

            } catch (IOException e) {
                Utils.getInstance().toastText(getApplicationContext(),2002);
            }
        } else{
            Utils.getInstance().toastText(getApplicationContext(),2002);
        }
    }

    /**
     * Raises the stored count only for a downloaded file whose count is still below 4, the same
     * limit initView applies.
     */
    private void checkAndPlayAudio(int index) {
        final AudioList audioListItem = audioList.get(index);

        if(Utils.getInstance().isAudioExists(getApplicationContext(), audioListItem.title)) {

            int count = Integer.valueOf(Utils.getInstance().getCountNumberWithAudioID(getApplicationContext(), FILE_COUNTLIST, audioListItem.id));

            if (count >= 4) {
                return;
            }
            Utils.getInstance().updatePlayCountWithAudioID(getApplicationContext(), FILE_COUNTLIST, audioListItem.id);
        }
    }

    /**
     * Expects [{"audios":[{"id","name","link","disp"},...]}]. An entry counts as unlocked only
     * when disp is exactly "1".
     */
    private void createListArray(String savedJobject) {
        try {
            JSONArray jarray = new JSONArray(savedJobject);

            JSONObject jobj = jarray.getJSONObject(0);

            JSONArray audios = jobj.getJSONArray("audios");
            // Cleared before parsing. If parsing fails partway, the list keeps only the entries
            // added before the failure.
            audioList.clear();

            for(int i = 0; i < audios.length(); i ++) {
                JSONObject audio = audios.getJSONObject(i);
                AudioList item = new AudioList();
                item.id = audio.getString("id");
                item.title = audio.getString("name");
                item.link = audio.getString("link");
                item.count = Utils.getInstance().getCountNumberWithAudioID(getApplicationContext(),FILE_COUNTLIST,audio.getString("id"));
                item.disp = TextUtils.equals(audio.getString("disp"), "1");

                audioList.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
