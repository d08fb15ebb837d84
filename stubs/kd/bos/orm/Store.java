// Stand-in for the host platform: the database behind the ORM, kept as one JSON file
// (system property mc.store) that maps each entity name to its rows.
package kd.bos.orm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static JSONObject data;
    private static int txDepth;

    private Store() {
    }

    private static Path path() {
        return Paths.get(System.getProperty("mc.store", "mc-store.json"));
    }

    /** Forgets the loaded records, so the next access reads the file again. */
    public static synchronized void reset() {
        data = null;
        txDepth = 0;
    }

    private static JSONObject data() {
        if (data == null) {
            try {
                Path path = path();
                data = Files.exists(path)
                        ? JSON.parseObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8))
                        : new JSONObject();
            } catch (IOException e) {
                throw new IllegalStateException("cannot read store " + path(), e);
            }
        }
        return data;
    }

    public static synchronized void flush() {
        if (txDepth > 0 || data == null) {
            return;
        }
        try {
            Files.write(path(), JSON.toJSONString(data, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot write store " + path(), e);
        }
    }

    private static JSONArray rows(String entity) {
        JSONArray rows = data().getJSONArray(entity);
        if (rows == null) {
            rows = new JSONArray();
            data().put(entity, rows);
        }
        return rows;
    }

    private static boolean matches(JSONObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object row : rows(entity)) {
            if (matches((JSONObject) row, filters)) {
                found.add(toObject(entity, (JSONObject) row));
            }
        }
        return found;
    }

    /** Inserts each record, or merges its values into the stored row with the same id. */
    public static synchronized void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            JSONArray rows = rows(object.getEntityName());
            JSONObject row = toRow(object);
            JSONObject stored = null;
            for (Object candidate : rows) {
                if (QFilter.same(((JSONObject) candidate).get("id"), row.get("id"))) {
                    stored = (JSONObject) candidate;
                }
            }
            if (stored == null) {
                rows.add(row);
            } else {
                stored.putAll(row);
            }
        }
        flush();
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        JSONArray rows = rows(entity);
        int before = rows.size();
        rows.removeIf(row -> matches((JSONObject) row, filters));
        flush();
        return before - rows.size();
    }

    public static synchronized Object begin() {
        txDepth++;
        return JSON.parseObject(data().toJSONString());
    }

    public static synchronized void end(Object snapshot, boolean rollback) {
        txDepth--;
        if (rollback) {
            data = (JSONObject) snapshot;
        }
        flush();
    }

    private static DynamicObject toObject(String entity, JSONObject row) {
        DynamicObject object = new DynamicObject(entity);
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONArray && !((JSONArray) value).isEmpty()
                    && ((JSONArray) value).get(0) instanceof JSONObject) {
                DynamicObjectCollection children = object.getDynamicObjectCollection(entry.getKey());
                for (Object child : (JSONArray) value) {
                    children.add(toObject(entry.getKey(), (JSONObject) child));
                }
            } else if (value instanceof JSONObject) {
                object.set(entry.getKey(), toObject(entry.getKey(), (JSONObject) value));
            } else if (value instanceof JSONArray) {
                object.set(entry.getKey(), new JSONArray((JSONArray) value));
            } else {
                object.set(entry.getKey(), value);
            }
        }
        return object;
    }

    private static JSONObject toRow(DynamicObject object) {
        JSONObject row = new JSONObject(true);
        for (Map.Entry<String, Object> entry : object.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                JSONArray children = new JSONArray();
                for (DynamicObject child : (DynamicObjectCollection) value) {
                    children.add(toRow(child));
                }
                value = children;
            } else if (value instanceof DynamicObject) {
                value = toRow((DynamicObject) value);
            } else if (value instanceof Date) {
                value = ((Date) value).getTime();
            } else if (value instanceof Enum) {
                value = ((Enum<?>) value).name();
            } else if (value != null && !(value instanceof Number || value instanceof Boolean
                    || value instanceof String || value instanceof JSONArray)) {
                value = JSON.parse(JSON.toJSONString(value));
            }
            row.put(entry.getKey(), value);
        }
        return row;
    }
}
