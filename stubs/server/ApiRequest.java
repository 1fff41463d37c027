/*
 * Part of the stand-in for the shop's JSON server (see ShopServer): one request as the app's
 * Retrofit interface (api/ApiService) sends it, with every value decoded the way the server reads
 * it.
 *
 * Values come from three places, merged in this order: the URL's query, the body (form-urlencoded
 * or multipart), and the path parameters of the route ({id} and the like). Names and values are
 * percent-decoded, '+' read as a space, as a form decoder does. A name may repeat
 * (keyword=a&keyword=b): value() gives the first, values() all of them. Bracketed names such as
 * troli[0][id] or data[name] are also kept as a tree, the way the server's language reads them:
 * tree() gives {"troli":{"0":{"id":"5"}},"data":{"name":"..."}}; "x[]" appends to a list.
 * Multipart file parts are kept apart, by part name, as bytes with their file name.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiRequest {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** A multipart part that carried a file name. */
    public static class FilePart {
        public final String fileName;
        public final String contentType;
        public final byte[] bytes;

        FilePart(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public final String method;
    /** The path without the leading '/', e.g. "api2/history/101". */
    public final String path;
    /** The Authorization header as sent, or null. */
    public final String authorization;

    private final Map<String, List<String>> params = new LinkedHashMap<>();
    private final Map<String, FilePart> files = new LinkedHashMap<>();

    ApiRequest(String method, String path, String rawQuery, String contentType, byte[] body, String authorization) {
        this.method = method;
        this.path = path;
        this.authorization = authorization;
        if (rawQuery != null) readUrlEncoded(rawQuery);
        if (body != null && body.length > 0 && contentType != null) {
            String type = contentType.toLowerCase();
            if (type.startsWith("application/x-www-form-urlencoded")) {
                readUrlEncoded(new String(body, UTF8));
            } else if (type.startsWith("multipart/")) {
                readMultipart(contentType, body);
            }
        }
    }

    void addPathParam(String name, String value) {
        add(name, value);
    }

    private void add(String name, String value) {
        List<String> list = params.get(name);
        if (list == null) {
            list = new ArrayList<>();
            params.put(name, list);
        }
        list.add(value);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // a stray '%' is kept as it came
            return s;
        }
    }

    private void readUrlEncoded(String s) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            if (eq < 0) add(decode(pair), "");
            else add(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /**
     * Splits the body at "--boundary" lines. Each part is headers, an empty line, then the value.
     * A part whose Content-Disposition names a file goes to files(), any other to the values.
     */
    private void readMultipart(String contentType, byte[] body) {
        Matcher m = BOUNDARY.matcher(contentType);
        if (!m.find()) return;
        byte[] delimiter = ("--" + m.group(1)).getBytes(UTF8);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            // "--" right after the delimiter closes the body
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter line
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int end = next - 2; // CRLF before the next delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
            if (headerEnd >= 0 && headerEnd <= end) {
                String headers = new String(body, start, headerEnd - start, UTF8);
                int valueStart = headerEnd + 4;
                byte[] value = new byte[Math.max(0, end - valueStart)];
                System.arraycopy(body, valueStart, value, 0, value.length);
                readPart(headers, value);
            }
            pos = next;
        }
    }

    private void readPart(String headers, byte[] value) {
        String disposition = null;
        String type = null;
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String name = line.substring(0, colon).trim().toLowerCase();
            if (name.equals("content-disposition")) disposition = line.substring(colon + 1);
            else if (name.equals("content-type")) type = line.substring(colon + 1).trim();
        }
        if (disposition == null) return;
        Matcher name = PART_NAME.matcher(disposition);
        if (!name.find()) return;
        Matcher file = FILE_NAME.matcher(disposition);
        if (file.find()) {
            files.put(name.group(1), new FilePart(file.group(1), type, value));
        } else {
            add(name.group(1), new String(value, UTF8));
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** The first value sent under this name, or null when none was sent. */
    public String value(String name) {
        List<String> list = params.get(name);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /** The first value, or the default when none was sent or it is empty. */
    public String value(String name, String def) {
        String v = value(name);
        return v == null || v.isEmpty() ? def : v;
    }

    public List<String> values(String name) {
        List<String> list = params.get(name);
        return list == null ? Collections.<String>emptyList() : list;
    }

    public boolean has(String name) {
        return params.containsKey(name);
    }

    /** The value as a whole number (a decimal part is dropped), or the default when absent or not a number. */
    public int integer(String name, int def) {
        String v = value(name);
        if (v == null) return def;
        try {
            return (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The page parameter: 1 when absent or below 1. */
    public int page() {
        return Math.max(1, integer("page", 1));
    }

    public FilePart file(String name) {
        return files.get(name);
    }

    /** Every name with all its values, in the order they came. */
    public Map<String, List<String>> all() {
        return Collections.unmodifiableMap(params);
    }

    /**
     * The values as a tree: plain names as strings, bracketed names as nested objects
     * ("a[b][c]=1" gives {"a":{"b":{"c":"1"}}}), "a[]" as a list. A repeated plain name keeps its
     * last value, as the server's form reader does.
     */
    public JsonObject tree() {
        JsonObject root = new JsonObject();
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            List<String> keys = splitKey(e.getKey());
            for (String v : e.getValue()) {
                put(root, keys, 0, v);
            }
        }
        return root;
    }

    private static List<String> splitKey(String name) {
        List<String> keys = new ArrayList<>();
        int open = name.indexOf('[');
        if (open <= 0 || !name.endsWith("]")) {
            keys.add(name);
            return keys;
        }
        keys.add(name.substring(0, open));
        String rest = name.substring(open);
        Matcher m = Pattern.compile("\\[([^\\]]*)\\]").matcher(rest);
        while (m.find()) keys.add(m.group(1));
        return keys;
    }

    private static void put(JsonElement node, List<String> keys, int i, String value) {
        String key = keys.get(i);
        boolean last = i == keys.size() - 1;
        if (node.isJsonArray()) {
            JsonArray array = node.getAsJsonArray();
            if (last) {
                array.add(new JsonPrimitive(value));
            } else {
                JsonElement child = keys.get(i + 1).isEmpty() ? new JsonArray() : new JsonObject();
                array.add(child);
                put(child, keys, i + 1, value);
            }
            return;
        }
        JsonObject object = node.getAsJsonObject();
        if (last) {
            object.addProperty(key, value);
            return;
        }
        JsonElement child = object.get(key);
        boolean wantArray = keys.get(i + 1).isEmpty();
        if (child == null || (wantArray && !child.isJsonArray()) || (!wantArray && !child.isJsonObject())) {
            child = wantArray ? new JsonArray() : new JsonObject();
            object.add(key, child);
        }
        put(child, keys, i + 1, value);
    }
}
