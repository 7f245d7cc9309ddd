/*
 * A stand-in for the learning-environment server (the host that owns users, offerings, sessions and
 * each student's data) that org.belritia.caile.environments.caileserv talks to. It is not that
 * server: it answers only the operations the client calls, accepts any non-empty user name without
 * a password, and keeps its data as the CSV files that org.belritia.caile.analysis reads.
 */
package org.belritia.stubs.caileserv;

import com.google.common.base.Charsets;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.belritia.caile.environments.caileserv.CaileservClient;
import org.belritia.caile.environments.local.CsvFiles;
import org.belritia.caile.environments.local.CsvPersistenceService;
import org.belritia.caile.environments.local.CsvPrefsService;
import org.belritia.caile.services.PersistenceException;

/**
 * Serves, on this machine only, POST requests with form-encoded parameters and answers:
 * login (user), offering (offering: offeringName, appName, unitModule), session (user, offering:
 * id, startedAt), store/get, store/getAll, store/set, store/append (user, offering, key[, value])
 * and prefs/get, prefs/set (user, app, key[, value]). Unknown offerings and bad requests get 404
 * or 400 with a plain-text reason.
 *
 * The offerings come from a CSV table with the columns name, offeringName, appName, lessonName and
 * unitModule (the unit module class the client runs). The data folder gets subjects.csv,
 * units.csv (the table's first four columns), sessions.csv, prefs.csv and store-offering.csv for
 * each offering, in the layouts of org.belritia.caile.analysis.
 */
public class CaileservStandIn {

    private static final String[] OFFERING_HEADER = { "name", "offeringName", "appName", "lessonName", "unitModule" };
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private final File dataDir;
    private final Map<String, String[]> offerings;
    private final Map<String, String> subjects;
    private final Map<List<String>, CsvPersistenceService> stores;
    private final Map<List<String>, CsvPrefsService> prefs;
    private HttpServer server;

    public CaileservStandIn(File dataDir, File offeringTable) throws IOException, PersistenceException {
        this.dataDir = dataDir;
        this.offerings = Maps.newLinkedHashMap();
        this.subjects = Maps.newLinkedHashMap();
        this.stores = Maps.newHashMap();
        this.prefs = Maps.newHashMap();
        for (String[] row : CsvFiles.readRows(offeringTable)) {
            offerings.put(row[1], row);
        }
        if (!dataDir.isDirectory() && !dataDir.mkdirs()) {
            throw new IOException("cannot make the data folder " + dataDir);
        }
        List<String[]> units = Lists.newArrayList();
        for (String[] row : offerings.values()) {
            units.add(new String[] { row[0], row[1], row[2], row[3] });
        }
        CsvFiles.writeRows(new File(dataDir, "units.csv"), new String[] { "name", "offeringName", "appName", "lessonName" }, units);
        File subjectFile = new File(dataDir, "subjects.csv");
        for (String[] row : CsvFiles.readRows(subjectFile)) {
            subjects.put(row[0], row[1]);
        }
        if (!subjectFile.exists()) {
            CsvFiles.writeRows(subjectFile, new String[] { "userName", "subjectID" }, Lists.<String[]>newArrayList());
        }
        File sessions = new File(dataDir, "sessions.csv");
        if (!sessions.exists()) {
            CsvFiles.writeRows(sessions, new String[] { "id", "user", "started_at" }, Lists.<String[]>newArrayList());
        }
    }

    /**
     * Starts serving on localhost; port 0 picks a free port.
     */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The default executor runs one request at a time, so the files see one writer.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String operation = exchange.getRequestURI().getPath().substring(1);
            ListMultimap<String, String> params = CaileservClient.decode(
                    new String(ByteStreams.toByteArray(exchange.getRequestBody()), Charsets.UTF_8));
            answer = answer(operation, params);
        } catch (RequestException e) {
            status = e.status;
            answer = e.getMessage();
        } catch (Exception e) {
            status = 500;
            answer = e.toString();
        }
        byte[] body = answer.getBytes(Charsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                status == 200 ? "application/x-www-form-urlencoded; charset=UTF-8" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String operation, ListMultimap<String, String> params) throws Exception {
        String user = param(params, "user");
        switch (operation) {
        case "login":
            if (!subjects.containsKey(user)) {
                String id = Integer.toString(subjects.size() + 1);
                subjects.put(user, id);
                CsvFiles.appendRow(new File(dataDir, "subjects.csv"), new String[] { user, id });
            }
            return CaileservClient.encode("user", user);
        case "offering": {
            String[] offering = offering(params);
            return CaileservClient.encode("offeringName", offering[1], "appName", offering[2], "unitModule", offering[4]);
        }
        case "session": {
            String[] offering = offering(params);
            String id = UUID.randomUUID().toString();
            String startedAt = LocalDateTime.now().format(TIME_FORMAT);
            CsvFiles.appendRow(new File(dataDir, "sessions.csv"), new String[] { id, user, startedAt });
            return CaileservClient.encode("id", id, "startedAt", startedAt, "offeringName", offering[1]);
        }
        case "store/get": {
            String value = store(user, offering(params)).getValue(param(params, "key"));
            return value == null ? "" : CaileservClient.encode("value", value);
        }
        case "store/getAll": {
            List<String> pairs = Lists.newArrayList();
            for (String value : store(user, offering(params)).getValues(param(params, "key"))) {
                pairs.add("value");
                pairs.add(value);
            }
            return CaileservClient.encode(pairs.toArray(new String[0]));
        }
        case "store/set":
            store(user, offering(params)).setValue(param(params, "key"), param(params, "value"));
            return "";
        case "store/append":
            store(user, offering(params)).appendValue(param(params, "key"), param(params, "value"));
            return "";
        case "prefs/get": {
            String value = prefs(user, param(params, "app")).getPref(param(params, "key"));
            return value == null ? "" : CaileservClient.encode("value", value);
        }
        case "prefs/set":
            prefs(user, param(params, "app")).setPref(param(params, "key"), param(params, "value"));
            return "";
        default:
            throw new RequestException(404, "unknown operation: " + operation);
        }
    }

    private String[] offering(ListMultimap<String, String> params) throws RequestException {
        String name = param(params, "offering");
        String[] offering = offerings.get(name);
        if (offering == null) {
            throw new RequestException(404, "unknown offering: " + name);
        }
        return offering;
    }

    private CsvPersistenceService store(String user, String[] offering) throws PersistenceException, RequestException {
        checkUser(user);
        List<String> id = Lists.newArrayList(user, offering[1]);
        CsvPersistenceService store = stores.get(id);
        if (store == null) {
            store = new CsvPersistenceService(user, offering[1], offering[2]);
            store.open(new File(dataDir, "store-" + offering[1] + ".csv"));
            stores.put(id, store);
        }
        return store;
    }

    private CsvPrefsService prefs(String user, String appName) throws PersistenceException, RequestException {
        checkUser(user);
        List<String> id = Lists.newArrayList(user, appName);
        CsvPrefsService service = prefs.get(id);
        if (service == null) {
            service = new CsvPrefsService(user, appName);
            service.open(new File(dataDir, CsvPrefsService.FILE_NAME));
            prefs.put(id, service);
        }
        return service;
    }

    private void checkUser(String user) throws RequestException {
        if (!subjects.containsKey(user)) {
            throw new RequestException(403, "not signed in: " + user);
        }
    }

    private static String param(ListMultimap<String, String> params, String name) throws RequestException {
        List<String> values = params.get(name);
        if (values.isEmpty() || values.get(0).isEmpty() && !name.equals("value")) {
            throw new RequestException(400, "missing parameter: " + name);
        }
        return values.get(0);
    }

    private static class RequestException extends Exception {
        final int status;

        RequestException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Arguments: --offerings FILE (required), --data FOLDER (default "data"), --port N (default
     * 8765).
     */
    public static void main(String[] args) throws IOException, PersistenceException {
        File offeringTable = null;
        File dataDir = new File("data");
        int port = 8765;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--offerings")) {
                offeringTable = new File(args[i + 1]);
            } else if (args[i].equals("--data")) {
                dataDir = new File(args[i + 1]);
            } else if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        if (offeringTable == null || !offeringTable.isFile()) {
            System.err.println("Usage: CaileservStandIn --offerings FILE [--data FOLDER] [--port N]");
            System.err.println("FILE is a CSV table with the columns " + String.join(",", OFFERING_HEADER));
            System.exit(2);
        }
        CaileservStandIn standIn = new CaileservStandIn(dataDir, offeringTable);
        standIn.start(port);
        System.out.println("Stand-in learning-environment server on http://localhost:" + standIn.getPort()
                + ", data in " + dataDir.getAbsolutePath() + ", offerings " + standIn.offerings.keySet());
    }
}
