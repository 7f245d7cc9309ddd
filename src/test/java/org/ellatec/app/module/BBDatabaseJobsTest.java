/*
 * Integration tests that run the Betty's Brain database jobs against a local database loaded with
 * the sample data set and compare their output with expected rows. dbConfig builds the shared
 * connection and query-file settings; each test adds its job-specific keys and calls
 * BBExtractSeqDB, BBMapModule or, in one case, a whole experiment through ExperimentCmdline.
 * Output files go into a per-test temporary folder and are read back line by line, so the expected
 * lists must match the written files exactly, including header rows and delimiters.
 */
package org.ellatec.app.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.ellatec.app.cmdline.ExperimentCmdline;
import org.ellatec.app.module.mda.ProgramModeComponent;
import org.ellatec.bettysbrain.util.action.ActionAbstract;
import org.ellatec.bettysbrain.util.action.ActionCausalLinkAdd;
import org.ellatec.bettysbrain.util.action.ActionCausalLinkEditSign;
import org.ellatec.bettysbrain.util.action.ActionQuizTaken;
import org.ellatec.bettysbrain.util.action.ActionRead;
import org.ellatec.bettysbrain.util.action.ActionStartup;
import org.ellatec.bettysbrain.util.models.CausalLink;
import org.ellatec.bettysbrain.util.models.CausalLinkCategory;
import org.ellatec.common.config.CLIConfiguration;
import org.ellatec.data.Dataset;
import org.ellatec.data.Event;
import org.ellatec.data.Item;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.ELLATECException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Betty's Brain database jobs against the local MariaDB holding the sample data set
 * (setup/mariadb.sh loads setup/BB.schema.sql and setup/BB.sample_data.sql into wems_201205;
 * root's password is $ELLATEC_DB_PASSWORD or "ellatec"). Run from the project folder.
 */
public class BBDatabaseJobsTest {

	/**
	 * Uses the environment variable when it is set, otherwise a built-in default; every
	 * configuration below takes the password from here.
	 */
	static final String PASSWORD = System.getenv("ELLATEC_DB_PASSWORD") != null ? System.getenv("ELLATEC_DB_PASSWORD") : "ellatec";
	/**
	 * Relative paths are resolved against the working directory once, at class load, so the tests
	 * fail to find these files unless run from the project folder.
	 */
	static final String QUERIES = new File("setup/BB.SQL_queries.default.txt").getAbsolutePath();
	static final String ACTION_MAP = new File("config/TAG/Exp-ML_2012-2D/BB.action_map.wems_201205 - ContextWindow.txt").getAbsolutePath();
	static final String EVENT_MAP = new File("setup/BB.event_map.default.txt").getAbsolutePath();

	/**
	 * A per-test rule, not a class rule, so each test gets a fresh folder and tmp.newFile never
	 * meets a name another test already created.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns a new configuration on each call, so the keys one test adds never reach another
	 * test.
	 */
	private static Configuration dbConfig() {
		Configuration c = new BaseConfiguration();
		c.addProperty("in.db.hostname", "localhost");
		c.addProperty("in.db.username", "root");
		c.addProperty("in.db.password", PASSWORD);
		c.addProperty("in.db.database_name", "wems_201205");
		c.addProperty("in.db.queries.filename", QUERIES);
		c.addProperty("in.db.queries.version", "wems_201205");
		return c;
	}

	/**
	 * Builds one param element by concatenation with no escaping, so values must not contain
	 * quotes or angle brackets.
	 */
	private static String param(String name, String value) {
		return "<param name=\"" + name + "\" value=\"" + value + "\"/>";
	}

	private static List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
	}

	/**
	 * The experiment chains an extract source, a map-score transform, a sequence-file output and a
	 * map module that reads the database on its own.
	 */
	@Test
	public void experimentFileRunsExtractMapScoreAndMapModules() throws Exception {
		File seqs = new File(tmp.getRoot(), "sequences.csv");
		File maps = new File(tmp.getRoot(), "BBMaps.csv");
		// Repeated in the transform and map-module definitions because each module reads its own
		// parameter block.
		String db = param("in.db.password", PASSWORD) + param("in.db.queries.filename", QUERIES);
		// In the Java source, the item and key lists carry a backslash before each comma so the
		// configuration keeps each list as one value instead of splitting it at the commas.
		String exp = "<experiments><experimentdef>"
				+ "<source><type>BBExtractSeqDB</type><name>bb</name>" + db
				+ param("in.db.username", "root") + param("in.db.database_name", "wems_201205")
				+ param("in.db.queries.version", "wems_201205") + param("in.db.bb.eventmap.filename", ACTION_MAP) + "</source>"
				+ "<transform><type>BBMetaMapScore</type><name>score</name><input>bb</input>" + db
				+ param("meta.bb.mapscore.items", "LINKADD\\,LINKREM\\,LINKCHG") + "</transform>"
				+ "<output><type>OutSeqData</type><name>out</name><input>score</input>"
				+ param("out.seqfile.filename", seqs.getAbsolutePath()) + param("out.seqfile.includemeta", "TRUE")
				+ param("out.seqfile.meta_keys", "bbmap_score\\,bbmap_score_change") + "</output>"
				+ "<output><type>BBMapModule</type><name>maps</name>" + db
				+ param("bbmap.algorithm", "best") + param("bbmap.out.filename", maps.getAbsolutePath()) + "</output>"
				+ "</experimentdef></experiments>";
		Files.write(new File(tmp.getRoot(), "exp.xml").toPath(), exp.getBytes(StandardCharsets.UTF_8));
		File def = new File(tmp.getRoot(), "def.xml");
		// The definition file names exp.xml without a path; the --configbasepath argument points
		// at the temporary folder where it was written.
		Files.write(def.toPath(), "<configuration><xml fileName=\"exp.xml\"/></configuration>".getBytes(StandardCharsets.UTF_8));

		String[] args = { "--configfile", def.getPath(), "--configbasepath", tmp.getRoot().getPath() };
		CLIConfiguration cli = new CLIConfiguration(ExperimentCmdline.makeRunOpts(), ExperimentCmdline.DEFCommandStr, args);
		// runExp reports success as a boolean; a failed run makes this assertion fail before any
		// output is compared.
		assertTrue(new ExperimentCmdline().runExp(cli, false, tmp.getRoot().getPath(), def.getPath()));

		// Shutdown actions map to an empty item and are dropped; map scores follow the saved maps.
		assertEquals(Arrays.asList(
				"Identifier,Sequence,grade,condition",
				"S01,START{};READ{};CONCADD{};LINKADD{bbmap_score=1|bbmap_score_change=1};LINKADD{bbmap_score=0|bbmap_score_change=-1};READ{};"
						+ "START{};LINKCHG{bbmap_score=2|bbmap_score_change=2};LINKADD{bbmap_score=3|bbmap_score_change=1};QUIZ{};READ{},7,feedback",
				"S02,START{};LINKADD{bbmap_score=-1|bbmap_score_change=-1};LINKREM{bbmap_score=0|bbmap_score_change=1};"
						+ "LINKADD{bbmap_score=1|bbmap_score_change=1};LINKADD{bbmap_score=0|bbmap_score_change=-1};READ{},8,control"),
				lines(seqs));
		// Comma-delimited because this run sets no column delimiter; the best algorithm writes a
		// Date column, one row per subject.
		assertEquals(Arrays.asList(
				"Subject,Date,Correct,Other,Shortcut,Shortcut_Wrong_Effect,Wrong_Effect,Uncategorized,Score",
				"S01,2012-05-02,3,0,0,0,0,0,3",
				"S02,2012-05-01,1,0,0,0,0,0,1"), lines(maps));
	}

	/**
	 * Writes to a file named after the algorithm, so two runs in one test do not overwrite each
	 * other, and uses a semicolon delimiter, which the expected rows must follow.
	 */
	private List<String> runMapModule(String algorithm) throws Exception {
		File out = new File(tmp.getRoot(), algorithm + ".csv");
		Configuration c = dbConfig();
		c.addProperty("bbmap.algorithm", algorithm);
		c.addProperty("bbmap.mapscorer", BBMapModule.DEFScorerClass);
		c.addProperty("bbmap.out.filename", out.getAbsolutePath());
		c.addProperty("bbmap.out.col_delim", ";");
		assertTrue(new BBMapModule().run(c));
		return lines(out);
	}

	@Test
	public void mapModuleFindsFinalAndBestPerDayMaps() throws Exception {
		// Final maps: the last map of each student's last session (no date column).
		assertEquals(Arrays.asList(
				"Subject;Correct;Other;Shortcut;Shortcut_Wrong_Effect;Wrong_Effect;Uncategorized;Score",
				"S01;3;0;0;0;0;0;3",
				"S02;1;0;1;0;0;0;0"), runMapModule("final"));
		// best_per_day gives one row per subject and day, so S01, active on two days, gets two
		// rows, while final omits the Date column.
		assertEquals(Arrays.asList(
				"Subject;Date;Correct;Other;Shortcut;Shortcut_Wrong_Effect;Wrong_Effect;Uncategorized;Score",
				"S01;2012-05-01;1;0;0;0;0;0;1",
				"S01;2012-05-02;3;0;0;0;0;0;3",
				"S02;2012-05-01;1;0;0;0;0;0;1"), runMapModule("best_per_day"));
	}

	/**
	 * Takes the first item of the event at that index; the assertions below rely on each event
	 * holding exactly one item.
	 */
	private static Item item(Sequence seq, int event) {
		return seq.getEventByIndex(event).getItems().get(0);
	}

	@Test
	public void extractedActionsCarryTheirDetailsFromTheDatabase() throws Exception {
		Configuration c = dbConfig();
		c.addProperty("in.db.bb.eventmap.filename", ACTION_MAP);
		c.addProperty("in.db.bb.source_type", "actions");
		c.addProperty("in.db.bb.get_action_metadata", "TRUE");
		c.addProperty("in.db.bb.include_subject_metadata", "TRUE");
		c.addProperty("in.db.dataset.name", "bb");
		// With action metadata enabled, each item carries a parsed action object under the action
		// key, which the casts below depend on.
		Dataset ds = new BBExtractSeqDB().getData(c);

		assertEquals(2, ds.size());
		Sequence s1 = ds.getSequence("S01");
		assertEquals("7", s1.getMetadata().getToStr("grade"));
		assertEquals("feedback", s1.getMetadata().getToStr("condition"));
		assertEquals(11, s1.size());
		// session start + offset
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals("2012-05-01 09:00:40", f.format(s1.getEventByIndex(3).getTimestamp()));
		assertEquals("2012-05-02 09:00:20", f.format(s1.getEventByIndex(8).getTimestamp()));

		assertTrue(item(s1, 0).getMetadata().getObj("action") instanceof ActionStartup);
		ActionRead read = (ActionRead) item(s1, 1).getMetadata().getObj("action");
		assertEquals("Photosynthesis", read.getPage());
		assertEquals("Photosynthesis", item(s1, 1).getMetadata().getToStr("readPage"));

		// Index 3 is S01's first LINKADD, following START, READ and CONCADD, as in the sequence
		// the experiment test expects.
		CausalLink added = ((ActionCausalLinkAdd) item(s1, 3).getMetadata().getObj("action")).getAddedLink();
		assertEquals("sunlight", added.getSource().getName());
		assertEquals("photosynthesis", added.getTarget().getName());
		assertEquals(CausalLink.Sign.INCREASE, added.getSign());
		assertEquals(CausalLinkCategory.CORRECT, added.getCategory());

		// Index 7 is the LINKCHG event, whose action turns the link sign from increase to
		// decrease.
		ActionCausalLinkEditSign edit = (ActionCausalLinkEditSign) item(s1, 7).getMetadata().getObj("action");
		assertEquals(CausalLink.Sign.DECREASE, edit.getResultingLink().getSign());
		// the expert link is '-', so the '+' it replaced was wrong
		assertFalse(edit.oldLinkWasCorrect());

		// Index 8 is a LINKADD whose action touches two topics at once, so getTopics returns both
		// pages.
		ActionAbstract both = (ActionAbstract) item(s1, 8).getMetadata().getObj("action");
		assertEquals(new HashSet<String>(Arrays.asList("Photosynthesis", "Respiration")), both.getTopics());

		ActionQuizTaken quiz = (ActionQuizTaken) item(s1, 9).getMetadata().getObj("action");
		assertEquals(2, quiz.getQuizData().getGradedAnswers().size());
		// the quiz was taken on the map saved just before it (map 4)
		assertEquals(3, quiz.getQuizData().getMap().getLinksInCategory(CausalLinkCategory.CORRECT).size());

		Sequence s2 = ds.getSequence("S02");
		// The program mode is stored per subject, so the same event position gives different modes
		// for S02 and S01.
		assertEquals(ProgramModeComponent.ProgramMode.KC_SUPPORT.toString(), item(s2, 1).getMetadata().getToStr(ActionAbstract.KEY_PROGRAM_MODE));
		assertEquals(ProgramModeComponent.ProgramMode.NO_SUPPORT.toString(), item(s1, 1).getMetadata().getToStr(ActionAbstract.KEY_PROGRAM_MODE));
	}

	/**
	 * Switches the extractor from actions to events, whose names are translated through the given
	 * map file.
	 */
	private Configuration eventsConfig(String eventMap) {
		Configuration c = dbConfig();
		c.addProperty("in.db.bb.eventmap.filename", eventMap);
		c.addProperty("in.db.bb.source_type", "events");
		return c;
	}

	@Test
	public void eventSourceMapsEventNamesAndRejectsUnlistedOnes() throws Exception {
		Dataset ds = new BBExtractSeqDB().getData(eventsConfig(EVENT_MAP));
		List<String> s2 = new ArrayList<String>();
		// Collects the first item value of each event, giving the mapped event names in order.
		for (Event e : ds.getSequence("S02")) {
			s2.add(e.getItems().get(0).getValue());
		}
		assertEquals(Arrays.asList("START", "LINKADD", "LINKREM", "LINKADD", "LINKADD", "READ"), s2);
		// Each item keeps the database event id as integer metadata; the second S02 event has id
		// 14.
		assertEquals(Integer.valueOf(14), item(ds.getSequence("S02"), 1).getMetadata().getValInt("event_id"));
		assertEquals(11, ds.getSequence("S01").size());

		// Copies the event map without its Shutdown rows, so a Shutdown event in the data has no
		// entry and the extraction must throw.
		File partial = tmp.newFile("partial_map.txt");
		List<String> rows = new ArrayList<String>(lines(new File(EVENT_MAP)));
		rows.removeIf(r -> r.startsWith("Shutdown"));
		Files.write(partial.toPath(), rows, StandardCharsets.UTF_8);
		try {
			new BBExtractSeqDB().getData(eventsConfig(partial.getAbsolutePath()));
			fail("an event name missing from the map must fail the extraction");
		} catch (ELLATECException e) {
			// The message must name the unlisted event so the missing map row can be found.
			assertTrue(e.getMessage(), e.getMessage().contains("unlisted event name: Shutdown"));
		}
	}

	@Test
	public void queryFileWithWhitespaceOnlyLineLoads() throws Exception {
		File queries = tmp.newFile("queries.txt");
		List<String> rows = new ArrayList<String>(lines(new File(QUERIES)));
		// Inserts a line holding only a tab as the third line of the query file; loading must skip
		// it and still extract both sequences.
		rows.add(2, "\t");
		Files.write(queries.toPath(), rows, StandardCharsets.UTF_8);
		Configuration c = eventsConfig(EVENT_MAP);
		// setProperty replaces the query file set by dbConfig, whereas addProperty would keep both
		// values as a list.
		c.setProperty("in.db.queries.filename", queries.getAbsolutePath());
		assertEquals(2, new BBExtractSeqDB().getData(c).size());
	}
}
