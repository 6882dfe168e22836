package com.lormerex.museumsiam.Handler;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the museum content lives in the app's files dir, and plain reads of it. The layout is the
 * one the content zip unpacks to:
 * room_list.json, rooms/ROOM.json, rooms/ROOM/LOGO, objects/OBJECT/IMAGE,
 * objects/OBJECT/LANG/AUDIO, map/MAP and about/.
 */
public class FileHandler {
    private static FileHandler sharedInstance;
    private final Context application;
    private final File root;

    private FileHandler(Context context) {
        application = context.getApplicationContext();
        root = application.getFilesDir();
    }

    /**
     * One instance per application.
     */
    public static synchronized FileHandler sharedInstance(Context context) {
        if (sharedInstance == null || sharedInstance.application != context.getApplicationContext()) {
            sharedInstance = new FileHandler(context);
        }
        return sharedInstance;
    }

    /**
     * The file's path under the files dir; a trailing "/" is kept, so path("about/") + name works.
     */
    public String path(String relative) {
        return root.getPath() + "/" + relative;
    }

    public String roomImagePath(String roomId, String filename) {
        return path("rooms/" + roomId + "/" + filename);
    }

    public String objectImagePath(String objectId, String filename) {
        return path("objects/" + objectId + "/" + filename);
    }

    /**
     * The same file as objectImagePath, as a URI for the image loader.
     */
    public String objectImageUri(String objectId, String filename) {
        return "file://" + objectImagePath(objectId, filename);
    }

    public String objectAudioPath(String objectId, String lang, String filename) {
        return path("objects/" + objectId + "/" + lang + "/" + filename);
    }

    public void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.close();
    }

    /**
     * The file's text, or null when there is none.
     */
    public String getStringLocalData(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }
        try {
            byte[] data = new byte[(int) file.length()];
            InputStream in = new FileInputStream(file);
            int read = 0;
            while (read < data.length) {
                read += in.read(data, read, data.length - read);
            }
            in.close();
            return new String(data, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the JSON file, walks down the given keys and parses what it finds there into cls.
     * Null when the file or a key is missing.
     */
    public Object getJSONLocalData(String filePath, Class<?> cls, String... keyPath) {
        String text = getStringLocalData(filePath);
        if (text == null) {
            return null;
        }
        JsonElement element = JsonParser.parseString(text);
        for (String key : keyPath) {
            if (element == null || !element.isJsonObject()) {
                return null;
            }
            element = element.getAsJsonObject().get(key);
        }
        return element == null ? null : new Gson().fromJson(element, cls);
    }
}
