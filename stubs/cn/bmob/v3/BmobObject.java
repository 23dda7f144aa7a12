// Stand-in for Bmob's BmobObject (see Bmob.java): a row of the table named after the class.
package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Keeps each subclass's rows as a JSON array named by its simple class name, read and written via
 * Bmob inside Bmob.post; save adds a stamped row and copies its objectId and createdAt, update and
 * delete rewrite the matching row. Unlike Bmob's class, it has no updatedAt.
 */
public class BmobObject {
    private String objectId;
    private String createdAt;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void save(SaveListener<String> listener) {
        JsonObject row = fields();
        Bmob.post(() -> {
            JsonArray rows = Bmob.read(table());
            rows.add(Bmob.stamp(row));
            Bmob.write(table(), rows);
            objectId = row.get("objectId").getAsString();
            createdAt = row.get("createdAt").getAsString();
            listener.done(objectId, null);
        }, e -> listener.done(null, e));
    }

    /** Writes this object's non-null fields onto the row with that objectId. */
    public void update(String objectId, UpdateListener listener) {
        JsonObject values = fields();
        changeRow(objectId, listener, (rows, row) -> {
            for (Map.Entry<String, JsonElement> value : values.entrySet()) {
                row.add(value.getKey(), value.getValue());
            }
        });
    }

    public void delete(UpdateListener listener) {
        changeRow(objectId, listener, (rows, row) -> rows.remove(row));
    }

    /** The non-null fields, less the ones the store sets. */
    private JsonObject fields() {
        JsonObject fields = Bmob.GSON.toJsonTree(this).getAsJsonObject();
        fields.remove("objectId");
        fields.remove("createdAt");
        return fields;
    }

    private void changeRow(String objectId, UpdateListener listener, BiConsumer<JsonArray, JsonObject> change) {
        Bmob.post(() -> {
            JsonArray rows = Bmob.read(table());
            JsonObject row = find(rows, objectId);
            if (row == null) {
                listener.done(new BmobException("no " + table() + " with objectId " + objectId));
                return;
            }
            change.accept(rows, row);
            Bmob.write(table(), rows);
            listener.done(null);
        }, listener::done);
    }

    private String table() {
        return getClass().getSimpleName();
    }

    static JsonObject find(JsonArray rows, String objectId) {
        for (JsonElement row : rows) {
            JsonElement id = row.getAsJsonObject().get("objectId");
            if (id != null && id.getAsString().equals(objectId)) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }
}
