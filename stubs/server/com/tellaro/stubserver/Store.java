package com.tellaro.stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in server's data: named tables of JSON records, seeded from a file, kept in memory.
 * Records carry the keys the app reads.
 */
public class Store {

    private final Map<String, List<JSONObject>> tables = new HashMap<>();

    /**
     * The seed file is one JSON object: table name to an array of records. The files seed-*.json
     * beside it (one per part of the app) are read after it, in name order.
     */
    public Store(Path seedFile) throws IOException, JSONException {
        load(seedFile);
        Path dir = seedFile.toAbsolutePath().getParent();
        List<Path> parts = new ArrayList<>();
        try (java.nio.file.DirectoryStream<Path> found = Files.newDirectoryStream(dir, "seed-*.json")) {
            found.forEach(parts::add);
        }
        java.util.Collections.sort(parts);
        for (Path part : parts) {
            load(part);
        }
    }

    private void load(Path seedFile) throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
        for (Iterator<String> names = seed.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONArray records = seed.getJSONArray(name);
            for (int i = 0; i < records.length(); i++) {
                table(name).add(records.getJSONObject(i));
            }
        }
    }

    public synchronized List<JSONObject> table(String name) {
        List<JSONObject> table = tables.get(name);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(name, table);
        }
        return table;
    }

    /**
     * The last record whose key has the given value (compared as text), or null.
     */
    public synchronized JSONObject find(String table, String key, Object value) {
        List<JSONObject> records = table(table);
        for (int i = records.size() - 1; i >= 0; i--) {
            JSONObject record = records.get(i);
            if (record.has(key) && String.valueOf(record.opt(key)).equals(String.valueOf(value))) {
                return record;
            }
        }
        return null;
    }

    public synchronized void insert(String table, JSONObject record) {
        table(table).add(record);
    }

    public synchronized boolean delete(String table, JSONObject record) {
        return table(table).remove(record);
    }

    /**
     * One more than the largest numeric value of key in the table (1 for an empty table).
     */
    public synchronized int nextId(String table, String key) {
        int max = 0;
        for (JSONObject record : table(table)) {
            max = Math.max(max, record.optInt(key));
        }
        return max + 1;
    }
}
