/*
 * STAND-IN for a MongoDB server (MongoDB cannot be installed on these machines).
 * <p>
 * Starts the in-memory server of de.bwaldvogel:mongo-java-server on this machine and adds the one
 * thing MongoDBAdapter / InSeqMongoDBMapReduce need that it lacks: the server-side JavaScript
 * "mapreduce" command. The map and reduce functions are run by the Rhino JavaScript engine
 * (org.mozilla:rhino): map is called once per input document with the document as "this" and
 * emit(key, value) collects values per key; reduce(key, values) folds the values of every key that
 * got more than one; each key becomes a document {_id: key, value: value} of the output collection
 * named by out: {replace: name} (what the driver's mapReduce sends), which it replaces.
 * <p>
 * Run: java org.ellatec.util.database.MongoServerStandIn [--host localhost] [--port 27017]
 *      [--load DATABASE.COLLECTION=FILE.json ...]
 * A --load file holds one JSON document or a JSON array of documents (MongoDB extended JSON, e.g.
 * {"$date": "2012-05-01T09:00:00Z"} for dates); they are inserted before the server waits.
 */
package org.ellatec.util.database;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.util.JSON;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.Utils;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BsonJavaScript;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.bson.ObjectId;
import de.bwaldvogel.mongo.oplog.NoopOplog;
import io.netty.channel.Channel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class MongoServerStandIn {

	public static final String DEFAULT_HOST = "localhost";
	public static final int DEFAULT_PORT = 27017;

	private final MongoServer server = new MongoServer(new MapReduceBackend());

	/** Binds the server; port 0 picks a free port. Returns the bound address. */
	public InetSocketAddress start(String host, int port) {
		server.bind(host, port);
		return server.getLocalAddress();
	}

	public void stop() {
		server.shutdownNow();
	}

	/**
	 * Inserts the documents of a JSON file (one document or an array) into database.collection,
	 * through the MongoDB driver, as a client would.
	 */
	public static int load(InetSocketAddress address, String database, String collection, String jsonFile) throws IOException {
		Object parsed = JSON.parse(new String(Files.readAllBytes(Paths.get(jsonFile)), StandardCharsets.UTF_8));
		List<DBObject> docs = new ArrayList<DBObject>();
		if (parsed instanceof BasicDBList) {
			for (Object o : (BasicDBList) parsed) {
				docs.add((DBObject) o);
			}
		} else {
			docs.add((DBObject) parsed);
		}
		MongoClient client = new MongoClient(address.getHostString(), address.getPort());
		try {
			client.getDB(database).getCollection(collection).insert(docs);
		} finally {
			client.close();
		}
		return docs.size();
	}

	public static void main(String[] args) throws Exception {
		String host = DEFAULT_HOST;
		int port = DEFAULT_PORT;
		List<String> loads = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--host") && i + 1 < args.length) {
				host = args[++i];
			} else if (args[i].equals("--port") && i + 1 < args.length) {
				port = Integer.parseInt(args[++i]);
			} else if (args[i].equals("--load") && i + 1 < args.length) {
				loads.add(args[++i]);
			} else {
				System.err.println("usage: MongoServerStandIn [--host HOST] [--port PORT] [--load DATABASE.COLLECTION=FILE.json ...]");
				System.exit(2);
			}
		}
		MongoServerStandIn standIn = new MongoServerStandIn();
		InetSocketAddress address = standIn.start(host, port);
		for (String load : loads) {
			String target = load.substring(0, load.indexOf('='));
			String file = load.substring(load.indexOf('=') + 1);
			int dot = target.indexOf('.');
			int n = load(address, target.substring(0, dot), target.substring(dot + 1), file);
			System.out.println("Loaded " + n + " document(s) from " + file + " into " + target);
		}
		System.out.println("MongoDB stand-in listening on " + address.getHostString() + ":" + address.getPort() + " (Ctrl-C to stop)");
		Thread.currentThread().join();
	}

	/** The in-memory backend plus the "mapreduce" command. */
	static class MapReduceBackend extends MemoryBackend {

		@Override
		public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
			if (command.equalsIgnoreCase("mapreduce")) {
				return mapReduce(databaseName, query);
			}
			return super.handleCommand(channel, databaseName, command, query);
		}

		private Document mapReduce(String databaseName, Document cmd) {
			long start = System.currentTimeMillis();
			MongoCollection<?> input = resolveDatabase(databaseName).resolveCollection(String.valueOf(cmd.get("mapreduce")), false);

			Map<Object, List<Object>> emitted = new LinkedHashMap<Object, List<Object>>();
			Map<Object, Object> emittedKeys = new LinkedHashMap<Object, Object>();
			int inputCount = 0;
			int emitCount = 0;
			int reduceCount = 0;
			List<Document> results = new ArrayList<Document>();

			Context cx = Context.enter();
			try {
				cx.setLanguageVersion(Context.VERSION_ES6);
				ScriptableObject scope = cx.initStandardObjects();
				EmitFunction emit = new EmitFunction(emitted, emittedKeys);
				ScriptableObject.putProperty(scope, "emit", emit);
				Function map = cx.compileFunction(scope, code(cmd.get("map")), "map", 1, null);
				Function reduce = cx.compileFunction(scope, code(cmd.get("reduce")), "reduce", 1, null);

				if (input != null) {
					for (Document doc : input.handleQuery(new Document())) {
						inputCount++;
						map.call(cx, scope, (Scriptable) toJs(cx, scope, doc), new Object[0]);
					}
				}
				emitCount = emit.count;

				// MongoDB writes the output in _id order
				List<Map.Entry<Object, List<Object>>> entries = new ArrayList<Map.Entry<Object, List<Object>>>(emitted.entrySet());
				entries.sort(MapReduceBackend::compareKeys);
				for (Map.Entry<Object, List<Object>> e : entries) {
					Object jsKey = emittedKeys.get(e.getKey());
					List<Object> values = e.getValue();
					Object value;
					if (values.size() == 1) {
						value = values.get(0);
					} else {
						reduceCount++;
						value = reduce.call(cx, scope, scope, new Object[] { jsKey, cx.newArray(scope, values.toArray()) });
					}
					Document out = new Document("_id", e.getKey());
					out.put("value", toJava(value));
					results.add(out);
				}
			} finally {
				Context.exit();
			}

			Document response = new Document();
			String outName = String.valueOf(((Document) cmd.get("out")).get("replace"));
			MongoDatabase db = resolveDatabase(databaseName);
			if (db.resolveCollection(outName, false) != null) {
				db.dropCollection(outName, NoopOplog.get());
			}
			MongoCollection<?> target = db.createCollectionOrThrowIfExists(outName);
			for (Document doc : results) {
				target.addDocument(doc);
			}
			response.put("result", outName);
			response.put("timeMillis", Integer.valueOf((int) (System.currentTimeMillis() - start)));
			Document counts = new Document("input", Integer.valueOf(inputCount));
			counts.put("emit", Integer.valueOf(emitCount));
			counts.put("reduce", Integer.valueOf(reduceCount));
			counts.put("output", Integer.valueOf(results.size()));
			response.put("counts", counts);
			Utils.markOkay(response);
			return response;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private static int compareKeys(Map.Entry<Object, List<Object>> a, Map.Entry<Object, List<Object>> b) {
			Object ka = a.getKey();
			Object kb = b.getKey();
			if (ka instanceof Comparable && kb != null && ka.getClass() == kb.getClass()) {
				return ((Comparable) ka).compareTo(kb);
			}
			return 0;
		}

		private static String code(Object fn) {
			return fn instanceof BsonJavaScript ? ((BsonJavaScript) fn).getCode() : String.valueOf(fn);
		}
	}

	/** emit(key, value): groups values by key (keys compared as BSON values). */
	static class EmitFunction extends BaseFunction {
		private static final long serialVersionUID = 1L;
		final Map<Object, List<Object>> emitted;
		final Map<Object, Object> jsKeys;
		int count = 0;

		EmitFunction(Map<Object, List<Object>> emitted, Map<Object, Object> jsKeys) {
			this.emitted = emitted;
			this.jsKeys = jsKeys;
		}

		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			Object jsKey = args.length > 0 ? args[0] : null;
			Object key = normalize(toJava(jsKey));
			List<Object> values = emitted.get(key);
			if (values == null) {
				values = new ArrayList<Object>();
				emitted.put(key, values);
				jsKeys.put(key, jsKey);
			}
			values.add(args.length > 1 ? args[1] : null);
			count++;
			return Undefined.instance;
		}
	}

	/** Numbers compare by value as in BSON (1 == 1.0). */
	static Object normalize(Object key) {
		if (key instanceof Number) {
			double d = ((Number) key).doubleValue();
			return Double.valueOf(d);
		}
		return key;
	}

	/** Stored document value to JavaScript value. */
	static Object toJs(Context cx, Scriptable scope, Object v) {
		if (v == null) {
			return null;
		} else if (v instanceof Map) {
			Scriptable obj = cx.newObject(scope);
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				ScriptableObject.putProperty(obj, String.valueOf(e.getKey()), toJs(cx, scope, e.getValue()));
			}
			return obj;
		} else if (v instanceof List) {
			List<?> list = (List<?>) v;
			Object[] elems = new Object[list.size()];
			for (int i = 0; i < elems.length; i++) {
				elems[i] = toJs(cx, scope, list.get(i));
			}
			return cx.newArray(scope, elems);
		} else if (v instanceof Instant) {
			return cx.newObject(scope, "Date", new Object[] { Double.valueOf(((Instant) v).toEpochMilli()) });
		} else if (v instanceof Date) {
			return cx.newObject(scope, "Date", new Object[] { Double.valueOf(((Date) v).getTime()) });
		} else if (v instanceof ObjectId) {
			return ((ObjectId) v).getHexData();
		} else if (v instanceof Long) {
			return Double.valueOf(((Long) v).doubleValue());
		} else if (v instanceof String || v instanceof Number || v instanceof Boolean) {
			return v;
		}
		return Context.javaToJS(v, scope);
	}

	/** JavaScript value to a storable document value. */
	static Object toJava(Object v) {
		if (v == null || v instanceof Undefined) {
			return null;
		} else if (v instanceof CharSequence) {
			return v.toString();
		} else if (v instanceof Boolean || v instanceof Integer || v instanceof Double) {
			return v;
		} else if (v instanceof Number) {
			return Double.valueOf(((Number) v).doubleValue());
		} else if (v instanceof NativeJavaObject) {
			return ((NativeJavaObject) v).unwrap();
		} else if (v instanceof NativeArray) {
			NativeArray arr = (NativeArray) v;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < arr.getLength(); i++) {
				list.add(toJava(arr.get(i, arr)));
			}
			return list;
		} else if (v instanceof Scriptable) {
			Scriptable obj = (Scriptable) v;
			if ("Date".equals(obj.getClassName())) {
				return Instant.ofEpochMilli((long) ScriptRuntime.toNumber(obj));
			}
			Document doc = new Document();
			for (Object id : obj.getIds()) {
				Object val = id instanceof Integer ? obj.get(((Integer) id).intValue(), obj) : obj.get(String.valueOf(id), obj);
				doc.put(String.valueOf(id), toJava(val));
			}
			return doc;
		}
		return v;
	}
}
