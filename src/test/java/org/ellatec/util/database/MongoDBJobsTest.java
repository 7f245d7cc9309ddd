/*
 * Each test gets its own server on the loopback interface, and stopServer shuts it down after the
 * test whether or not it passed. The first two tests drive InSeqMongoDBMapReduce through a
 * BaseConfiguration of in.db.* keys that point at the server's actual port. The first test reads
 * the resulting Dataset back through events(), which turns every event into one comparable line.
 * The second counts the driver's monitor threads with monitors() to check that a second run leaves
 * no connection open. The third runs MongoDBAdapter.main as a whole program and compares the CSV
 * file it writes line by line.
 */
package org.ellatec.util.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.ellatec.app.module.InSeqMongoDBMapReduce;
import org.ellatec.data.Dataset;
import org.ellatec.data.Event;
import org.ellatec.data.Item;
import org.ellatec.data.Sequence;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MongoDBAdapter and InSeqMongoDBMapReduce against the MongoDB stand-in (MongoServerStandIn),
 * started here on localhost and loaded with setup/mongo/actions.json; the sequences are those the
 * map-reduce of setup/mongo/mapreduce.xml defines (one per student, actions with the same time in
 * one event). Run from the project folder.
 */
public class MongoDBJobsTest {

	static final String ACTIONS = "setup/mongo/actions.json";
	static final String MAPREDUCE = "setup/mongo/mapreduce.xml";

	/**
	 * A fresh folder for each test, deleted afterwards; only the adapter test writes into it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test method, so no server or loaded data carries over
	 * from one test to the next.
	 */
	private MongoServerStandIn server = new MongoServerStandIn();

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Renders each event as "HH:mm:ss [value/page, ...]", so the expected lines can compare time,
	 * order and grouping all at once.
	 */
	private static List<String> events(Sequence seq) {
		List<String> out = new ArrayList<String>();
		SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
		// Without UTC the formatter would use the JVM's default zone, and the expected times would
		// shift on machines in other zones.
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (Event e : seq) {
			List<String> items = new ArrayList<String>();
			for (Item i : e) {
				items.add(i.getValue() + "/" + i.getMetadata().getToStr("page"));
			}
			// List.toString supplies the brackets and the ", " between the items of one event.
			out.add(f.format(e.getTimestamp()) + " " + items);
		}
		return out;
	}

	@Test
	public void mapReduceModuleBuildsOneSequencePerStudent() throws Exception {
		InetSocketAddress address = server.start("localhost", 0);
		MongoServerStandIn.load(address, "ellatec", "actions", ACTIONS);

		Configuration c = new BaseConfiguration();
		c.addProperty("in.db.hostname", "localhost");
		c.addProperty("in.db.port", String.valueOf(address.getPort()));
		c.addProperty("in.db.database.name", "ellatec");
		c.addProperty("in.db.mapreduce.filename", MAPREDUCE);
		c.addProperty("in.db.dataset.name", "students");
		InSeqMongoDBMapReduce module = new InSeqMongoDBMapReduce();
		assertTrue(module.run(c));

		Dataset ds = (Dataset) module.getDefOutPort().getData();
		assertEquals("students", ds.getName());
		assertEquals(2, ds.size());
		Sequence s1 = ds.getSequence("S01");
		assertEquals(Integer.valueOf(7), s1.getMetadata().getValInt("grade"));
		// The 09:00:40 entry holds two items because those two actions share a timestamp and so
		// fall into one event.
		assertEquals(Arrays.asList(
				"09:00:10 [READ/Photosynthesis]",
				"09:00:25 [CONCADD/]",
				"09:00:40 [LINKADD/, QUERY/]",
				"09:01:30 [READ/Respiration]"), events(s1));
		assertEquals(Arrays.asList(
				"10:00:15 [LINKADD/]",
				"10:00:30 [LINKREM/]",
				"10:01:15 [READ/Photosynthesis]"), events(ds.getSequence("S02")));
	}

	/**
	 * Nothing is loaded here, because only the connections matter and not the data.
	 */
	@Test
	public void rerunClosesTheEarlierConnection() throws Exception {
		InetSocketAddress address = server.start("localhost", 0);
		Configuration c = new BaseConfiguration();
		c.addProperty("in.db.hostname", "localhost");
		c.addProperty("in.db.port", String.valueOf(address.getPort()));
		c.addProperty("in.db.database.name", "ellatec");
		c.addProperty("in.db.mapreduce.filename", MAPREDUCE);
		InSeqMongoDBMapReduce module = new InSeqMongoDBMapReduce();
		module.run(c);
		// Taken after the first run, so that the second run's connection replaces this count
		// rather than adding to it.
		int monitors = monitors();
		module.run(c);
		// The closed connection's monitor thread ends shortly after the close.
		for (int i = 0; i < 100 && monitors() != monitors; i++) {
			// The loop waits at most 100 × 50 ms = 5 s before the assertion decides.
			Thread.sleep(50);
		}
		assertEquals(monitors, monitors());
	}

	/** The driver's server monitor threads, one for each open connection to a server. */
	private static int monitors() {
		// Thread.getAllStackTraces gives a snapshot of the live threads, so threads that have
		// already ended are not counted.
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("cluster-")) n++;
		}
		return n;
	}

	@Test
	public void adapterProgramWritesTheSequenceFile() throws Exception {
		// The program connects to the default MongoDB address, localhost:27017.
		InetSocketAddress address = server.start("localhost", MongoServerStandIn.DEFAULT_PORT);
		MongoServerStandIn.load(address, "ellatec", "actions", ACTIONS);
		File out = new File(tmp.getRoot(), "sequences.csv");

		// main is given only the map-reduce file and the output path, which is why the server must
		// listen on the default port.
		MongoDBAdapter.main(new String[] { MAPREDUCE, out.getPath() });

		// In the file, items of one event are joined by ".", events by ";", each item's metadata
		// appears in braces, and the sequence metadata (grade) gets its own column.
		assertEquals(Arrays.asList(
				"Identifier,Sequence,grade",
				"S01,READ{page=Photosynthesis};CONCADD{page=};LINKADD{page=}.QUERY{page=};READ{page=Respiration},7",
				"S02,LINKADD{page=};LINKREM{page=};READ{page=Photosynthesis},8"),
				Files.readAllLines(out.toPath(), StandardCharsets.UTF_8));
	}
}
