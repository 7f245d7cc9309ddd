/*
 * Talks to the learning-environment server over HTTP for one user. Each public method names an
 * operation and passes alternating name and value strings to call, which posts them form-encoded
 * to the server and decodes the reply into a multimap that keeps the order of values. A status
 * other than 200 becomes an IOException carrying the server's error text, and a failure to connect
 * or send becomes an IOException naming the server. Single answers are read with first, which
 * gives null when the name is absent. The only state is the final server address and user name.
 */
package org.belritia.caile.environments.caileserv;

import com.google.common.base.Charsets;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.util.List;

/**
 * A small HTTP client for the learning-environment server. Every operation is a POST of
 * form-encoded parameters to {@code <server>/<operation>}; the answer is form-encoded too (a
 * repeated name carries a list, in order), and an error status carries a plain-text reason. Every
 * call after {@link #login} names the user; store calls also name the offering.
 */
public class CaileservClient {

    /**
     * Connecting may take up to ten seconds, and a read may wait up to a minute for data, before
     * the call fails with an IOException.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    private static final int READ_TIMEOUT_MILLIS = 60000;

    private final String server;
    private final String user;

    /**
     * @param server the server's address, e.g. {@code http://localhost:8765}
     */
    public CaileservClient(String server, String user) {
        this.server = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    /**
     * Identifies the user to the server.
     */
    public void login() throws IOException {
        // The decoded reply is discarded; a refusal still surfaces as the IOException thrown by
        // call.
        call("login", "user", user);
    }

    /**
     * The offering's app name, offering name and unit module class name.
     */
    public Offering getOffering(String offeringName) throws IOException {
        ListMultimap<String, String> answer = call("offering", "user", user, "offering", offeringName);
        // Each field is null when the reply lacks that name.
        return new Offering(first(answer, "offeringName"), first(answer, "appName"), first(answer, "unitModule"));
    }

    /**
     * Starts a session of the user in the offering: its id and the server's start time.
     */
    public Session startSession(String offeringName) throws IOException {
        ListMultimap<String, String> answer = call("session", "user", user, "offering", offeringName);
        // A missing startedAt makes parse throw NullPointerException, and text that is not ISO
        // local date-time makes it throw DateTimeParseException; neither is an IOException.
        return new Session(first(answer, "id"), LocalDateTime.parse(first(answer, "startedAt")));
    }

    public List<String> getValues(String offeringName, String key) throws IOException {
        // Every "value" entry in the reply's order, as an immutable copy; a reply with none gives
        // an empty list.
        return ImmutableList.copyOf(call("store/getAll", "user", user, "offering", offeringName, "key", key).get("value"));
    }

    /**
     * The oldest value of the key, or null.
     */
    public String getValue(String offeringName, String key) throws IOException {
        // first takes the earliest "value" entry of the reply.
        return first(call("store/get", "user", user, "offering", offeringName, "key", key), "value");
    }

    public void setValue(String offeringName, String key, String value) throws IOException {
        call("store/set", "user", user, "offering", offeringName, "key", key, "value", value);
    }

    public void appendValue(String offeringName, String key, String value) throws IOException {
        call("store/append", "user", user, "offering", offeringName, "key", key, "value", value);
    }

    /**
     * The user's pref for the app, or null.
     */
    public String getPref(String appName, String key) throws IOException {
        // Prefs are addressed by app name, not by offering.
        return first(call("prefs/get", "user", user, "app", appName, "key", key), "value");
    }

    public void setPref(String appName, String key, String value) throws IOException {
        call("prefs/set", "user", user, "app", appName, "key", key, "value", value);
    }

    /**
     * params alternate name and value; encode ignores a lone trailing name.
     */
    private ListMultimap<String, String> call(String operation, String... params) throws IOException {
        // The body is measured in UTF-8 bytes, not characters, because fixed-length streaming must
        // be told the exact byte count.
        byte[] body = encode(params).getBytes(Charsets.UTF_8);
        HttpURLConnection connection;
        int status;
        try {
            // A malformed server address throws MalformedURLException, an IOException, so it is
            // rewrapped below like a network failure.
            connection = (HttpURLConnection) new URL(server + "/" + operation).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The connection then sends the body without buffering it and expects exactly
            // body.length bytes to be written.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            status = connection.getResponseCode();
        } catch (IOException e) {
            // Keeps the original exception as the cause and adds the server address to the
            // message.
            throw new IOException("Cannot reach the learning-environment server at " + server + " (" + e + ")", e);
        }
        // Any other status, including other 2xx codes, counts as a refusal.
        if (status != HttpURLConnection.HTTP_OK) {
            // getErrorStream is null when the server sent no error body; the reason is then empty.
            InputStream error = connection.getErrorStream();
            String reason = error == null ? "" : read(error);
            throw new IOException("The learning-environment server at " + server + " refused " + operation
                    + " (HTTP " + status + "): " + reason);
        }
        return decode(read(connection.getInputStream()));
    }

    /**
     * Decodes as UTF-8 and closes the stream when the reader is closed.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, Charsets.UTF_8)) {
            return CharStreams.toString(reader);
        }
    }

    private static String first(ListMultimap<String, String> answer, String name) {
        List<String> values = answer.get(name);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Name/value pairs as {@code application/x-www-form-urlencoded} text.
     */
    public static String encode(String... pairs) {
        StringBuilder text = new StringBuilder();
        try {
            // The bound i + 1 < pairs.length stops before an unpaired last name, so encode("a",
            // "1", "b") gives "a=1". URLEncoder turns a space into '+', so ("k", "a b") gives
            // "k=a+b".
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                if (text.length() > 0) {
                    text.append('&');
                }
                text.append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every JVM must support UTF-8, so this cannot be reached.
            throw new AssertionError(e);
        }
        return text.toString();
    }

    /**
     * The pairs of {@code application/x-www-form-urlencoded} text, in order.
     */
    public static ListMultimap<String, String> decode(String text) {
        // ArrayListMultimap keeps duplicate names with their values in insertion order, which is
        // how a repeated name carries a list.
        ListMultimap<String, String> pairs = ArrayListMultimap.create();
        try {
            // Empty pieces, as from "a=1&&b=2", are skipped.
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                // Only the first '=' splits, so "k=x=y" gives k to "x=y"; a piece with no '=' is a
                // name with an empty value, so "a&b=2" gives a to "" and b to "2".
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                // Decoding after splitting means an encoded %26 or %3D inside a value never splits
                // a pair.
                pairs.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        return pairs;
    }

    /**
     * What the server says about an offering.
     */
    public static class Offering {
        /**
         * Any of these is null when the server's reply lacked the name.
         */
        public final String offeringName;
        public final String appName;
        public final String unitModule;

        public Offering(String offeringName, String appName, String unitModule) {
            this.offeringName = offeringName;
            this.appName = appName;
            this.unitModule = unitModule;
        }
    }

    /**
     * A session the server started.
     */
    public static class Session {
        public final String id;
        /**
         * Parsed from the reply's startedAt text.
         */
        public final LocalDateTime startedAt;

        public Session(String id, LocalDateTime startedAt) {
            this.id = id;
            this.startedAt = startedAt;
        }
    }
}
