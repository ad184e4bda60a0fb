/*
 * Exercises the Utils count-list helpers on two small JSON files written straight to app storage:
 * an audio list, and a count list that carries a total.
 */
package com.briroro.englogue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The count-list rules that the four-play limit rests on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final Utils utils = Utils.getInstance();

    /**
     * The regexes wrap each entry as an object: "1,2" gives {"id":"1"},{"id":"2"}, and "1=2" gives
     * {"id":"1","count":"2"}. The total starts at 0.
     */
    private void write(String audioIds, String counts) {
        utils.writeJSONFile(app, "audios", "[{\"audios\":[" + audioIds.replaceAll("(\\w+)", "{\"id\":\"$1\"}") + "]}]");
        utils.writeJSONFile(app, "counts", "[{\"total\":\"0\",\"counter\":["
                + counts.replaceAll("(\\w+)=(\\d+)", "{\"id\":\"$1\",\"count\":\"$2\"}") + "]}]");
    }

    private String count(String id) {
        // -1 means that the id, or the whole file, is absent.
        return utils.getCountNumberWithAudioID(app, "counts", id);
    }

    @Test
    public void checkCountListValidityAddsNewIdsAndDropsGoneOnes() {
        // Ids 2 and 3 are missing from the counts and get 0; id 1 keeps its 2.
        write("1,2,3", "1=2");
        utils.checkCountListValidity(app, "audios", "counts");
        assertEquals("2 0 0", count("1") + " " + count("2") + " " + count("3"));

        // Id 9 is no longer listed, so it is dropped and reads -1.
        write("1", "1=2,9=3");
        utils.checkCountListValidity(app, "audios", "counts");
        assertEquals("2 -1", count("1") + " " + count("9"));

        write("1,2", "1=2,9=3");
        utils.checkCountListValidity(app, "audios", "counts");
        assertEquals("2 0 -1", count("1") + " " + count("2") + " " + count("9"));
    }

    @Test
    public void playCountRisesByOneAndTotalCountsEveryPlay() throws Exception {
        write("1,2", "1=2,2=3");
        utils.updatePlayCountWithAudioID(app, "counts", "1");
        assertEquals("3 3", count("1") + " " + count("2"));
        // After the play the counts are 3 and 3, and the stored total of 0 becomes 6, matching the
        // sum of the counts.
        assertEquals("6", new org.json.JSONArray(utils.readJSONFile(app, "counts")).getJSONObject(0).getString("total"));

        assertEquals("-1", count("7"));
        assertEquals("-1", utils.getCountNumberWithAudioID(app, "missing", "1"));
    }
}
