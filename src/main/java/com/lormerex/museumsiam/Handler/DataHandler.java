/*
 * Keeps the museum content as JSON and media files under the app's files dir and fills them in
 * three ways: unpacking whole content zips, patching the local JSON from an older-form update, and
 * fetching the event list from the web service. Reads go through FileHandler paths and Gson. Each
 * download path first does its JSON work on the caller's thread, then hands a Job to a fresh
 * DownloadHandler, which runs the file work on its own thread and reports to the listener on the
 * UI thread.
 */
package com.lormerex.museumsiam.Handler;

import android.content.Context;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.lormerex.museumsiam.Model.Room;
import com.lormerex.museumsiam.Model.RoomList;
import com.lormerex.museumsiam.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The museum content: reads rooms from the files dir, downloads and unpacks the content zips,
 * applies updates in the older response form, and fetches the event list.
 */
public class DataHandler {

    /**
     * Told how a content download goes, on the UI thread.
     */
    public interface DataHandlerInterface extends DownloadHandler.DownloadHandlerInterface {
    }

    /**
     * Process-wide instance, replaced whenever a different application context asks for it.
     */
    private static DataHandler sharedInstance;
    private final Context context;
    private final FileHandler fileHandler;

    private DataHandler(Context context) {
        // Only the application context is kept, so the shared instance does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
        this.fileHandler = FileHandler.sharedInstance(context);
    }

    /**
     * One instance per application.
     */
    public static synchronized DataHandler sharedInstance(Context context) {
        // A new instance is built on first use or when the caller's application context differs
        // from the stored one.
        if (sharedInstance == null || sharedInstance.context != context.getApplicationContext()) {
            sharedInstance = new DataHandler(context);
        }
        return sharedInstance;
    }

    /**
     * The room list, or null before any content was downloaded.
     */
    public RoomList roomList() {
        return read("room_list.json", RoomList.class);
    }

    public Room room(String roomId) {
        return read("rooms/" + roomId + ".json", Room.class);
    }

    private <T> T read(String relative, Class<T> cls) {
        // Null when the file is missing or unreadable, which read passes on as null instead of
        // parsing.
        String text = fileHandler.getStringLocalData(fileHandler.path(relative));
        return text == null ? null : new Gson().fromJson(text, cls);
    }

    /**
     * Downloads the whole content zip and unpacks it into the files dir.
     */
    public void downloadAll(final String url, DataHandlerInterface listener) {
        new DownloadHandler(listener, 0).start(new DownloadHandler.Job() {
            @Override
            public void run(DownloadHandler downloader) throws IOException {
                // The zip sits in the cache dir only until unzip finishes, because unzip deletes
                // it in its finally block.
                File zip = new File(context.getCacheDir(), "content.zip");
                downloader.download(url, zip);
                // path("") is the files dir root plus "/", so the zip's entries land directly in
                // the root layout.
                unzip(zip, new File(fileHandler.path("")));
            }
        });
    }

    /**
     * Downloads each listed zip ({"url": …}) and unpacks it into folder (relative to the files dir,
     * "" for its root); progress runs over totalSize bytes.
     */
    public void downloadAllUpdate(JSONArray files, int totalSize, DataHandlerInterface listener, String folder) throws JSONException {
        // The urls are read on the caller's thread, so a malformed entry throws JSONException
        // before any download starts.
        final List<String> urls = new ArrayList<String>();
        for (int i = 0; i < files.length(); i++) {
            urls.add(files.getJSONObject(i).getString("url"));
        }
        final File target = new File(fileHandler.path(folder));
        new DownloadHandler(listener, totalSize).start(new DownloadHandler.Job() {
            @Override
            public void run(DownloadHandler downloader) throws IOException {
                for (int i = 0; i < urls.size(); i++) {
                    // Each zip gets its own name (update0.zip, update1.zip, …), and each is
                    // unpacked before the next one downloads.
                    File zip = new File(context.getCacheDir(), "update" + i + ".zip");
                    downloader.download(urls.get(i), zip);
                    unzip(zip, target);
                }
            }
        });
    }

    /**
     * Applies an update in the older form: the room_list, rooms, objects, maps and about parts it
     * carries are written into the local content, then the images and audio they name are fetched
     * by their url.
     */
    public void update(JSONObject update, DataHandlerInterface listener) throws JSONException {
        // writes maps a path relative to the files dir to its new text; fetches maps an absolute
        // target path to its url, so two entries naming the same file keep only the last url.
        final HashMap<String, String> writes = new HashMap<String, String>();
        final HashMap<String, String> fetches = new HashMap<String, String>();

        JSONObject roomList = update.optJSONObject("room_list");
        // With no room_list in the update, the local room_list.json is patched instead, or an
        // empty object when that file is missing too.
        if (roomList == null || roomList.length() == 0) {
            String text = fileHandler.getStringLocalData(fileHandler.path("room_list.json"));
            roomList = text == null ? new JSONObject() : new JSONObject(text);
        }
        JSONObject maps = update.optJSONObject("maps");
        if (maps != null && maps.length() > 0) {
            // A non-empty maps part replaces the list's maps whole, and the maps are then fetched
            // from whichever list results.
            roomList.put("maps", maps);
        }
        JSONObject listMaps = roomList.optJSONObject("maps");
        if (listMaps != null) {
            // Only these four map keys are fetched, each into map/.
            for (String key : new String[]{"iphonev", "ipadv", "ipadh", "minimap"}) {
                fetch(listMaps.optJSONObject(key), "map/", fetches);
            }
        }

        HashMap<String, JSONObject> rooms = new HashMap<String, JSONObject>();
        JSONArray listRooms = roomList.optJSONArray("rooms");
        // Only rooms already named in the list that also have a local file are loaded; these and
        // the update's rooms are the only ones rewritten and scanned for media.
        for (int i = 0; listRooms != null && i < listRooms.length(); i++) {
            String roomId = listRooms.getJSONObject(i).getString("room_id");
            String text = fileHandler.getStringLocalData(fileHandler.path("rooms/" + roomId + ".json"));
            if (text != null) {
                rooms.put(roomId, new JSONObject(text));
            }
        }
        JSONArray newRooms = update.optJSONArray("rooms");
        for (int i = 0; newRooms != null && i < newRooms.length(); i++) {
            JSONObject room = newRooms.getJSONObject(i);
            JSONObject old = rooms.get(room.getString("room_id"));
            // A room sent without objects keeps its local objects, or gets an empty array when
            // there was no local file.
            if (!room.has("objects")) {
                room.put("objects", old == null ? new JSONArray() : old.getJSONArray("objects"));
            }
            rooms.put(room.getString("room_id"), room);
            // The matching entry in the room list is replaced by the whole new room object; a
            // room_id not yet in the list is not added to it.
            replace(listRooms, "room_id", room);
        }
        JSONArray objects = update.optJSONArray("objects");
        for (int i = 0; objects != null && i < objects.length(); i++) {
            // An updated object replaces every copy with the same object_id in every loaded room;
            // an object found in no room is dropped.
            for (JSONObject room : rooms.values()) {
                replace(room.getJSONArray("objects"), "object_id", objects.getJSONObject(i));
            }
        }
        for (JSONObject room : rooms.values()) {
            String roomId = room.getString("room_id");
            JSONObject logo = room.optJSONObject("logo");
            if (logo != null) {
                fetch(logo.optJSONObject("iphone"), "rooms/" + roomId + "/", fetches);
                fetch(logo.optJSONObject("ipad"), "rooms/" + roomId + "/", fetches);
            }
            // Each room here must carry an objects array, or getJSONArray throws JSONException and
            // nothing is written.
            JSONArray roomObjects = room.getJSONArray("objects");
            for (int i = 0; i < roomObjects.length(); i++) {
                JSONObject object = roomObjects.getJSONObject(i);
                String folder = "objects/" + object.getString("object_id") + "/";
                JSONArray images = object.optJSONArray("images");
                for (int j = 0; images != null && j < images.length(); j++) {
                    fetch(images.getJSONObject(j), folder, fetches);
                }
                JSONObject languages = object.optJSONObject("languages");
                // Audio is fetched only for "th" and "en", into objects/OBJECT/LANG/.
                for (String lang : new String[]{"th", "en"}) {
                    JSONObject detail = languages == null ? null : languages.optJSONObject(lang);
                    JSONArray audios = detail == null ? null : detail.optJSONArray("audios");
                    for (int j = 0; audios != null && j < audios.length(); j++) {
                        fetch(audios.getJSONObject(j), folder + lang + "/", fetches);
                    }
                }
            }
            // Every loaded or updated room file is rewritten, changed or not.
            writes.put("rooms/" + roomId + ".json", room.toString());
        }
        writes.put("room_list.json", roomList.toString());

        JSONObject about = update.optJSONObject("about");
        if (about != null && about.length() > 0) {
            // The about part is stored wrapped: {"x":1} is written as {"place":{"about":{"x":1}}}.
            writes.put("about/about", new JSONObject().put("place", new JSONObject().put("about", about)).toString());
            if (about.has("url")) {
                // An about carrying a url must also carry a filename, or getString throws
                // JSONException.
                fetches.put(fileHandler.path("about/" + about.getString("filename")), about.getString("url"));
            }
        }

        // All JSON files are written before any media is fetched, so the new JSON is on disk even
        // when a fetch fails part-way.
        new DownloadHandler(listener, 0).start(new DownloadHandler.Job() {
            @Override
            public void run(DownloadHandler downloader) throws IOException {
                for (Map.Entry<String, String> write : writes.entrySet()) {
                    File file = new File(fileHandler.path(write.getKey()));
                    // Parent folders such as rooms/ may not exist yet on a device that has not
                    // unpacked any content.
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    out.write(write.getValue().getBytes("UTF-8"));
                    out.close();
                }
                for (Map.Entry<String, String> fetch : fetches.entrySet()) {
                    downloader.download(fetch.getValue(), new File(fetch.getKey()));
                }
            }
        });
    }

    // An image or audio entry ({"url", "filename"}) is fetched into folder.
    private void fetch(JSONObject entry, String folder, HashMap<String, String> fetches) throws JSONException {
        // Entries without both url and filename are skipped, as are null entries from
        // optJSONObject.
        if (entry != null && entry.has("url") && entry.has("filename")) {
            fetches.put(fileHandler.path(folder + entry.getString("filename")), entry.getString("url"));
        }
    }

    // Replaces the element of list whose key matches item's, if there is one.
    private static void replace(JSONArray list, String key, JSONObject item) throws JSONException {
        // Every element with a matching key is replaced, not just the first; item itself must have
        // the key or getString throws.
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.getJSONObject(i).optString(key).equals(item.getString(key))) {
                list.put(i, item);
            }
        }
    }

    // A plain extraction; a file with no entries is not a zip.
    private static void unzip(File zip, File target) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        // Counts every entry, directories included, so that an archive yielding nothing can be
        // told apart.
        int entries = 0;
        try {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                entries++;
                // Entry names are taken as paths relative to target, so "rooms/a.json" goes to
                // target/rooms/a.json.
                File file = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.close();
            }
        } finally {
            // The zip file is deleted even when extraction fails.
            in.close();
            zip.delete();
        }
        // Checked after the zip has been deleted, so a stream with no entries still leaves no file
        // behind.
        if (entries == 0) {
            throw new IOException("Not a content zip");
        }
    }

    /**
     * Asks the web service for the museum's events: {"past": {"data": […]}, "now": …, "upcoming": …}.
     */
    public void eventList(Response.Listener<JSONObject> listener) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        // The integer resource is turned into a string by concatenating it with "".
        parameters.put("museum_id", context.getResources().getInteger(R.integer.museum_id) + "");
        // The url is URL_BASE followed by "events"; when the call fails the listener is never
        // called.
        WebServiceHandler.sharedInstance(context).getRequestJSON(context.getString(R.string.URL_BASE) + "events", parameters, listener);
    }
}
