/*
 * Provides helpers for an Android app: reading streams, hashing strings, checking user input,
 * showing toasts, storing preference strings and keeping per-audio play counters in JSON files in
 * the app's private files directory. Each counter method reads the whole "data_"-prefixed file
 * with readJSONFile, parses it as an array whose first object holds a "counter" list of {id,
 * count} entries, and saves changes by overwriting the file with writeJSONFile.
 * checkCountListValidity brings a counter file in line with the "audios" list of a book audio file
 * by calling the add and remove helpers. Counts and totals are stored as strings, not numbers.
 */
package com.briroro.englogue;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class Utils {

	private static Utils instance;

	/**
	 * Utils keeps no state of its own, so any instance returned here behaves the same as any
	 * other.
	 */
	static Utils getInstance() {
		if (instance == null) {
			return new Utils();
		} else {
			return instance;
		}
	}

	/**
	 * Reads the stream as UTF-8 text line by line; readLine drops line breaks, so the lines are
	 * joined with no separator, and a read error returns whatever text was gathered before it.
	 */
	public String convert(InputStream inputStream) {

		StringBuilder sb = new StringBuilder();
		String line;

		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					inputStream, Charset.forName("UTF-8")));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();

	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes of s, or null if the platform
	 * lacks MD5.
	 */
	public String MD5(String s) {

		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes(StandardCharsets.UTF_8));
			byte digestBytes[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			// OR-ing with 0x100 forces three hex digits so the substring keeps exactly two,
			// zero-padded; for example byte 0x0A gives 0x10A, "10a", then "0a".
			for (byte digestByte : digestBytes)
				hexString.append(Integer.toHexString(0xFF & digestByte | 0x100)
						.substring(1, 3));
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean validateName(Context ctx, String name) {

		// Names shorter than 5 characters get a toast and fail before the pattern is tried.
		if (name.length() < 5){
			Toast.makeText(ctx, "Name must be at least 5 characters.", Toast.LENGTH_LONG).show();
			return false;
		} else{
			Pattern pattern;
			Matcher matcher;

			String NAME_PATTERN = "[a-zA-Z]+\\.?";
			pattern = Pattern.compile(NAME_PATTERN, Pattern.CASE_INSENSITIVE);
			matcher = pattern.matcher(name);
			// find() succeeds if any run of letters appears anywhere in the name, so "1234a"
			// passes as well as "Smith".
			return matcher.find();
		}
	}

	public boolean validateRegno(Context ctx, String reg, String campus) {

		// Campus names must match exactly, including case. Two campuses need 7 characters and one
		// needs 8; any other campus only needs a digit.
		if ((reg.length() == 7 && (campus.equals("Main Campus - Bangalore") || campus.equals("Bannerghatta Campus"))) || (reg.length() == 8 && campus.equals("Lavasa Campus"))){
			return true;
		}else{
			Toast.makeText(ctx, "Invalid reg no.", Toast.LENGTH_LONG).show();
			Pattern pattern;
			Matcher matcher;

			String REG_NUM_PATTERN = "[0-9]+";
			pattern = Pattern.compile(REG_NUM_PATTERN, Pattern.CASE_INSENSITIVE);
			matcher = pattern.matcher(reg);
			return matcher.find() && !campus.equals("Main Campus - Bangalore") && !campus.equals("Bannerghatta Campus") && !campus.equals("Lavasa Campus");
		}
	}
	/**
	 * JSON data files carry a "data_" prefix inside getFilesDir(), while audio files use the bare
	 * name.
	 */
	public boolean isFileExists(Context context, String fileName){
		File file = new File(context.getFilesDir() + "/data_" + fileName);
		return file.exists();
	}
	public boolean isAudioExists(Context context, String audioName){
		File file = new File(context.getFilesDir() + "/" + audioName);
		return file.exists();
	}
	/**
	 * Returns "" when the file is missing or reading fails, and callers that then build a
	 * JSONArray from "" get a JSONException.
	 */
	public String readJSONFile(Context ctx, String fileName){
		FileReader f = null;
		try {
			StringBuilder text = new StringBuilder();
			File file = new File(ctx.getFilesDir() + "/data_" + fileName);
			if (!file.exists()){
				return "";
			}else{
				f = new FileReader(file);
				BufferedReader br = new BufferedReader(f);
				String line;
				while ((line = br.readLine())!= null) {
					text.append(line);
				}

				String result = text.toString();
				br.close();
				return result;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	public void writeJSONFile(Context ctx, String fileName, String content){
		try {
			File file = new File(ctx.getFilesDir() + "/data_" + fileName);
			// Passing false overwrites the file rather than appending, so every save replaces the
			// whole document.
			FileWriter fw = new FileWriter(file, false);
			BufferedWriter writer = new BufferedWriter(fw);
			writer.write(content);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the stored count string for audioID, or "-1" when the id is absent or the file can't
	 * be parsed.
	 */
	public String getCountNumberWithAudioID(Context ctx, String fileName, String audioID){
		String result;
		try {
			String filetxt = readJSONFile(ctx, fileName);
			JSONArray array = new JSONArray(filetxt);
			JSONObject obj1 = array.getJSONObject(0);
			JSONArray array1 = obj1.getJSONArray("counter");
			for(int i=0;i<array1.length();i++){
				JSONObject obj2 = array1.getJSONObject(i);
				result = obj2.getString("id");
				if (result.equals(audioID)){
					return obj2.getString("count");
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "-1";
	}
	public void updatePlayCountWithAudioID(Context ctx, String fileName, String audioID){
		try {
			String filetxt = readJSONFile(ctx, fileName);
			JSONArray array = new JSONArray(filetxt);
			JSONObject obj1 = array.getJSONObject(0);
			JSONArray array1 = obj1.getJSONArray("counter");
			int i;
			int total = 0;
			// total sums the counts as they were before this play, and the increment after the
			// loop adds one for this play; for example counts "2" and "3" with the first id played
			// become "3" and "3" with total "6".
			for (i = 0; i < array1.length(); i++) {
				JSONObject obj2 = array1.getJSONObject(i);
				total = total + Integer.valueOf(obj2.getString("count"));
				if (obj2.getString("id").equals(audioID)){
					obj2.put("count", String.valueOf(Integer.valueOf(obj2.getString("count")) + 1));
				}

			}
			total++;
			obj1.put("total", String.valueOf(total));
			Log.i("qxtra1", array.toString());
			writeJSONFile(ctx, fileName, array.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Unlike the getters above, the JSON lookups here throw JSONException to the caller instead of
	 * catching it.
	 */
	public boolean isAudioIDinCountList(Context ctx, String fileName, String id) throws JSONException {
		String filetxt = readJSONFile(ctx, fileName);

		JSONArray array = new JSONArray(filetxt);
		JSONObject obj1 = array.getJSONObject(0);
		JSONArray array1 = obj1.getJSONArray("counter");
		for (int i = 0; i < array1.length(); i++) {
			JSONObject obj2 = array1.getJSONObject(i);
			if (TextUtils.equals(id, obj2.getString("id"))) return true;
		}
		return false;
	}
	/**
	 * Looks in the "audios" list of a book audio file, not in a counter file.
	 */
	public boolean isCountIDinAudioList(Context ctx, String fileName, String id) throws JSONException {
		String filetxt = readJSONFile(ctx, fileName);

		JSONArray array = new JSONArray(filetxt);
		JSONObject obj1 = array.getJSONObject(0);
		JSONArray array1 = obj1.getJSONArray("audios");
		for (int i = 0; i < array1.length(); i++) {
			JSONObject obj2 = array1.getJSONObject(i);
			if (TextUtils.equals(id, obj2.getString("id"))) return true;
		}
		return false;
	}
	/**
	 * New entries start with count "0" and go at the end of the counter list; the id is added
	 * without checking whether it is already present.
	 */
	public void addNewAudioToCountList(Context ctx, String fileName, String id) throws JSONException {
		String filetxt = readJSONFile(ctx, fileName);

		JSONArray array = new JSONArray(filetxt);
		JSONObject obj1 = array.getJSONObject(0);
		JSONArray array1 = obj1.getJSONArray("counter");
		JSONObject obj3 = new JSONObject();
		obj3.put("id", id);
		obj3.put("count", "0");
		array1.put(obj3);
		writeJSONFile(ctx, fileName, array.toString());
	}
	public void removeAudioFromCountList(Context ctx, String fileName, String id) throws JSONException {
		String filetxt = readJSONFile(ctx, fileName);

		JSONArray array = new JSONArray(filetxt);
		JSONObject obj1 = array.getJSONObject(0);
		JSONArray array1 = obj1.getJSONArray("counter");
		// Only the first entry with a matching id is removed.
		int delIndex = -1;
		for (int i = 0; i < array1.length(); i++) {
			JSONObject obj2 = array1.getJSONObject(i);
			if (TextUtils.equals(id, obj2.getString("id"))) {
				delIndex = i;
				break;
			}

		}
		array1.remove(delIndex);
		writeJSONFile(ctx, fileName, array.toString());
	}
	public void checkCountListValidity(Context ctx, String bookAudioName, String countListName){
		// Nothing happens unless both the book audio file and the counter file exist.
		if (getInstance().isFileExists(ctx, bookAudioName) && getInstance().isFileExists(ctx, countListName)){
			String bookAudioTxt = readJSONFile(ctx, bookAudioName);
			String countListTxt = readJSONFile(ctx, countListName);


			try {
				// Both documents are parsed once here, while each helper called below reads and
				// rewrites the counter file itself, so the loops walk these snapshots and not the
				// file as it changes.
				JSONArray array = new JSONArray(bookAudioTxt);
				JSONObject obj1 = array.getJSONObject(0);
				JSONArray aud = obj1.getJSONArray("audios");

				JSONArray array2 = new JSONArray(countListTxt);
				JSONObject obj3 = array2.getJSONObject(0);
				JSONArray count = obj3.getJSONArray("counter");

				int aud_count = aud.length();
				int count_count = count.length();

				// More audios than counters means only additions are checked, fewer means only
				// removals, and equal lengths check both, because the same count can still hide
				// different ids.
				if (aud_count > count_count){
					int i;
					for (i=0; i < aud_count; i++){
						if (!isAudioIDinCountList(ctx, countListName, aud.getJSONObject(i).getString("id"))){
							addNewAudioToCountList(ctx, countListName, aud.getJSONObject(i).getString("id"));
						}
					}
				}else if (count_count > aud_count){
					int i;
					for (i=0; i < count_count; i++){
						if (!isCountIDinAudioList(ctx, bookAudioName, count.getJSONObject(i).getString("id"))){
							removeAudioFromCountList(ctx, countListName, count.getJSONObject(i).getString("id"));
						}
					}
				}else{
					int i;
					for (i=0; i < aud_count; i++){
						if (!isAudioIDinCountList(ctx, countListName, aud.getJSONObject(i).getString("id"))){
							addNewAudioToCountList(ctx, countListName, aud.getJSONObject(i).getString("id"));
						}
					}
					for (i=0; i < count_count; i++){
						if (!isCountIDinAudioList(ctx, bookAudioName, count.getJSONObject(i).getString("id"))){
							removeAudioFromCountList(ctx, countListName, count.getJSONObject(i).getString("id"));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public void toastText(Context ctx, int tcode) {
        // Codes not listed below show no toast.
        switch (tcode) {
            case 9999: // unexpected
                Toast.makeText(ctx, ctx.getResources().getString(R.string.t_unexpected), Toast.LENGTH_SHORT).show();
                break;
            case 2001: // Max plays reached.
                Toast.makeText(ctx, ctx.getResources().getString(R.string.t_maxplay), Toast.LENGTH_SHORT).show();
                break;
            case 2002: // File not found on server (404)
                Toast.makeText(ctx, ctx.getResources().getString(R.string.t_404), Toast.LENGTH_LONG).show();
                break;


            case 1001: // no network connections
                Toast.makeText(ctx, ctx.getResources().getString(R.string.t_inet), Toast.LENGTH_SHORT).show();
                break;
            case 1002: // Please update to latest version
                Toast.makeText(ctx, ctx.getResources().getString(R.string.t_updateapp), Toast.LENGTH_LONG).show();
                break;
            case 1003: // Requires permission to write.
                Toast.makeText(ctx, ctx.getResources().getString(R.string.t_req_perm), Toast.LENGTH_LONG).show();
                break;
            case 1004: // Tap again to exit.
                Toast.makeText(ctx, ctx.getResources().getString(R.string.t_tap_exit), Toast.LENGTH_SHORT).show();
                break;

        }
    }
	public void toastText(Context ctx, String tCode){
		Toast.makeText(ctx, tCode, Toast.LENGTH_SHORT).show();
	}
	/**
	 * apply() saves the edit in the background, so the call returns before the value is written to
	 * storage.
	 */
	public static void setPrefStr(Context c, String PREF_FILE, String key, String value) {
		c.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}
	public static String getPrefStr(Context c, String PREF_FILE, String key) {
		SharedPreferences prefs = c.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		// Returns null when the key has never been set.
		return prefs.getString(key, null);
	}
}
