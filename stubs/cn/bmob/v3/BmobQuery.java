// Stand-in for Bmob's BmobQuery (see Bmob.java): the table is the simple name of the type that the
// listener is declared for.
package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListener;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads all rows of the table named after the listener's type argument, found by walking the
 * listener's superclasses up to FindListener or QueryListener; findObjects keeps rows whose fields
 * equal every addWhereEqualTo value, sorts them if order was set, cuts to limit and converts them
 * with Bmob.GSON, while getObject looks one row up by objectId.
 */
public class BmobQuery<T> {
    private final Map<String, JsonElement> where = new LinkedHashMap<>();
    private String order;
    private int limit = 10;

    public BmobQuery<T> addWhereEqualTo(String key, Object value) {
        where.put(key, Bmob.GSON.toJsonTree(value));
        return this;
    }

    /** A field name, or "-" and a field name for descending order. */
    public void order(String order) {
        this.order = order;
    }

    /** Without a limit a query returns at most 10 rows. */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void findObjects(FindListener<T> listener) {
        Class<T> type = typeOf(listener.getClass(), FindListener.class);
        Bmob.post(() -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement row : Bmob.read(type.getSimpleName())) {
                if (matches(row.getAsJsonObject())) {
                    rows.add(row.getAsJsonObject());
                }
            }
            if (order != null) {
                String field = order.replaceFirst("^-", "");
                rows.sort((a, b) -> compare(a.get(field), b.get(field)));
                if (order.startsWith("-")) {
                    Collections.reverse(rows);
                }
            }
            List<T> found = new ArrayList<>();
            for (JsonObject row : rows.subList(0, Math.min(limit, rows.size()))) {
                found.add(Bmob.GSON.fromJson(row, type));
            }
            listener.done(found, null);
        }, e -> listener.done(null, e));
    }

    public void getObject(String objectId, QueryListener<T> listener) {
        Class<T> type = typeOf(listener.getClass(), QueryListener.class);
        Bmob.post(() -> {
            JsonObject row = BmobObject.find(Bmob.read(type.getSimpleName()), objectId);
            if (row == null) {
                listener.done(null, new BmobException("no " + type.getSimpleName() + " with objectId " + objectId));
            } else {
                listener.done(Bmob.GSON.fromJson(row, type), null);
            }
        }, e -> listener.done(null, e));
    }

    private boolean matches(JsonObject row) {
        for (Map.Entry<String, JsonElement> condition : where.entrySet()) {
            if (!condition.getValue().equals(row.get(condition.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /** Numbers compare as numbers, anything else as text; a missing value comes first. */
    private static int compare(JsonElement a, JsonElement b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber()) {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        }
        return a.getAsString().compareTo(b.getAsString());
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> typeOf(Class<?> listener, Class<?> base) {
        while (listener.getSuperclass() != base) {
            listener = listener.getSuperclass();
        }
        return (Class<T>) ((ParameterizedType) listener.getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
