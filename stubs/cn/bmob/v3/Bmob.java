// Stand-in for the Bmob cloud SDK (cn.bmob.v3), which no registry here serves and whose cloud
// can't be reached: each table is kept as a JSON array in the app's own files dir, and every
// answer is delivered later on the main looper, as the cloud's would be.
package cn.bmob.v3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import cn.bmob.v3.exception.BmobException;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class Bmob {
    static final Gson GSON = new Gson();
    private static File dir;
    private static Context app;

    /** Binds the store to this app's files dir; the setting bmob.seed names a JSON file of rows for an empty store. */
    public static void initialize(Context context, String appId) {
        app = context.getApplicationContext();
        dir = new File(app.getFilesDir(), "bmob");
        String seed = System.getProperty("bmob.seed");
        if (!dir.isDirectory() && dir.mkdirs() && seed != null) {
            JsonObject tables = JsonParser.parseString(readText(new File(seed))).getAsJsonObject();
            for (Map.Entry<String, JsonElement> table : tables.entrySet()) {
                for (JsonElement row : table.getValue().getAsJsonArray()) {
                    stamp(row.getAsJsonObject());
                }
                write(table.getKey(), table.getValue().getAsJsonArray());
            }
        }
    }

    static JsonArray read(String table) {
        File file = new File(store(), table + ".json");
        return file.exists() ? JsonParser.parseString(readText(file)).getAsJsonArray() : new JsonArray();
    }

    static void write(String table, JsonArray rows) {
        try {
            Files.write(new File(store(), table + ".json").toPath(), GSON.toJson(rows).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gives a new row its objectId and createdAt, unless it has them. */
    static JsonObject stamp(JsonObject row) {
        if (!row.has("objectId")) {
            row.addProperty("objectId", UUID.randomUUID().toString().replace("-", "").substring(0, 10));
        }
        if (!row.has("createdAt")) {
            row.addProperty("createdAt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        }
        return row;
    }

    /**
     * Answers a request later on the main looper. The cloud can't be reached without a network:
     * then the request fails with that error instead.
     */
    static void post(Runnable answer, Consumer<BmobException> failed) {
        new Handler(Looper.getMainLooper()).post(() -> {
            NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (network != null && network.isConnected()) {
                answer.run();
            } else {
                failed.accept(new BmobException("The network is not available"));
            }
        });
    }

    private static File store() {
        if (dir == null) {
            throw new IllegalStateException("Bmob.initialize has not been called");
        }
        return dir;
    }

    private static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
