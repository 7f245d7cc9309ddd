package org.ellatec.app.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import au.com.bytecode.opencsv.CSVReader;

import org.belritia.caile.analysis.RecordedSessions;
import org.ellatec.RunProgram;
import org.ellatec.app.cmdline.ExperimentCmdline;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The log-folder sources and the modules that use their actions, run from the example experiment
 * files (examples/bblogs.config, sslogs.config, mda.config) with ExperimentCmdline, as the README
 * tells users to. The log folders are the apps' recorded sessions (RecordedSessions says what each
 * student did); the MDA experiment reads the Betty's Brain sample database (setup/mariadb.sh).
 */
public class LogExperimentsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Lays out a recorded log folder and the examples in a folder of its own and runs the experiment there. */
	private File runExp(File recording, String configFile) throws Exception {
		File dir = tmp.getRoot();
		if (recording != null) {
			Path src = recording.toPath();
			try (Stream<Path> paths = Files.walk(src)) {
				for (Path p : (Iterable<Path>) paths::iterator) {
					Path target = dir.toPath().resolve(src.relativize(p).toString());
					if (Files.isDirectory(p)) {
						Files.createDirectories(target);
					} else {
						Files.copy(p, target);
					}
				}
			}
		}
		RunProgram.copyExamples(dir);
		RunProgram run = RunProgram.run(dir, ExperimentCmdline.class.getName(), "--configfile", configFile);
		assertEquals(run.output, 0, run.exitCode);
		return dir;
	}

	private static List<Map<String, String>> csvRows(File f) throws Exception {
		CSVReader in = new CSVReader(new FileReader(f));
		List<String[]> rows = in.readAll();
		in.close();
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (String[] r : rows.subList(1, rows.size())) {
			if (r.length < rows.get(0).length) break;
			out.add(RecordedSessions.row(List.of(rows.get(0), r), r[0]));
		}
		return out;
	}

	/** BBExtractSeqLogs (action map, first / repeat reads) and PatternInstanceStats with MDAPatInstMeasurement. */
	@Test
	public void bettysBrainLogExperiment() throws Exception {
		File dir = runExp(RecordedSessions.bettysBrain().dir, "bblogs.config");

		List<String> seqs = RunProgram.lines(dir, "out_bblogs.csv");
		// bob: reads the sources page, three concepts, two links, a note, a quiz, reads the
		// greenhouse page, deletes the (wrong) trees link, a second quiz; carol: one link, one quiz.
		// Links are effective when right and supported by a read of the last 2 minutes.
		assertEquals(3, seqs.size());
		assertEquals("B01__Climate Change,READ-FRST{resources_page=cc-introduction};READ-FRST{resources_page=cc-sources};CONCADD{};CONCADD{};"
				+ "LINKADD{actionObject=vehicle emissions-[+]->greenhouse gases|MDA_effectiveness=EFF|MDA_supported=SUP};CONCADD{};"
				+ "LINKADD{actionObject=trees-[+]->greenhouse gases|MDA_effectiveness=INEFF|MDA_supported=SUP};NOTEADD{};CONVO{};"
				+ "QUIZ{quizType=SUB_SECTION};READ-REPT{resources_page=cc-sources};READ-FRST{resources_page=cc-greenhouse};"
				+ "LINKREM{actionObject=trees-[+]->greenhouse gases|MDA_effectiveness=EFF|MDA_supported=SUP};CONVO{};"
				+ "QUIZ{quizType=SUB_SECTION};END{},B01,B01,Climate Change", seqs.get(1).replace("|MDA_supported=UNSUP", "").replace("MDA_supported=UNSUP", ""));
		assertEquals("C01__Climate Change,READ-FRST{resources_page=cc-introduction};READ-FRST{resources_page=cc-greenhouse};CONCADD{};CONCADD{};"
				+ "LINKADD{actionObject=greenhouse gases-[+]->absorbed heat energy|MDA_effectiveness=EFF|MDA_supported=SUP};CONVO{};"
				+ "QUIZ{quizType=SUB_SECTION};END{},C01,C01,Climate Change", seqs.get(2).replace("|MDA_supported=UNSUP", "").replace("MDA_supported=UNSUP", ""));

		// a name already ending in ".csv" gets no second one
		List<Map<String, String>> inst = csvRows(new File(dir, "bblogs_instances.csv"));
		List<String> found = new ArrayList<String>();
		for (Map<String, String> r : inst) {
			found.add(r.get("Seq Name").substring(0, 3) + " " + r.get("Instance") + " @" + r.get("Event1.IndexInSeq")
					+ " " + r.get("Event1_Event2_DirectSupport") + r.get("Event1_Event2_Coherence") + r.get("Event1_Event2_SameObject"));
		}
		assertEquals(List.of("B01 CONCADD -> LINKADD @3 000", "B01 CONCADD -> LINKADD @5 000", "C01 CONCADD -> LINKADD @3 000",
				"B01 READ-REPT -> READ-FRST -> LINKREM @10 010", "B01 CONVO -> QUIZ @8 000", "B01 CONVO -> QUIZ @13 000", "C01 CONVO -> QUIZ @5 000"),
				found);
		// the link deletion is supported by the re-read of the sources page (and by the mentor's
		// feedback, as is the read of the greenhouse page, which makes those two coherent)
		Map<String, String> del = inst.get(3);
		assertEquals("1,1,0,1", del.get("Event1_Event3_DirectSupport") + "," + del.get("Event1_Event3_Coherence") + ","
				+ del.get("Event2_Event3_DirectSupport") + "," + del.get("Event2_Event3_Coherence"));
		assertEquals("trees-[+]->greenhouse gases", del.get("Event3.PtrnItem1.MD.actionObject"));
	}

	/** SSExtractSeqLogs over all units (no unit list), with its action metrics files (SSDefActionMetrics). */
	@Test
	public void simSelfLogExperiment() throws Exception {
		File dir = runExp(RecordedSessions.simSelf().dir, "sslogs.config");

		// first session: reads, goal, step, the structure map, note, quiz, goal change, step done,
		// new step; second session: activity onto the step, strategy onto the activity and back out
		assertEquals(List.of("Identifier,Sequence,subject_id,user_id,unit_name,offering_name",
				"S01__structure,READ-FRST{resources_page=cold_temperatures};GOAL{};STEPADD{};CONCADD{};CONCADD{};LINKADD{};CONCADD{};LINKADD{};"
						+ "NOTEADD{};QUIZ{};GOAL{};STEPDONE{};STEPADD{};READ-REPT{resources_page=cold_temperatures};ACTIVITYADD{};STRATEGYADD{};"
						+ "STRATEGYREM{},S01,S01,thermoregulation-structure,structure"),
				RunProgram.lines(dir, "out_sslogs.csv"));
		assertEquals(List.of("SubjectID,PlanAddStep,PlanAddSRL,PlanAddSRL_Set a Goal,PlanAddActivity,PlanAddActivity_science_resources",
				"S01,2,1,1,1,1"), RunProgram.lines(dir, "results_ActionMetrics_Total.csv"));
		assertEquals("S01,structure,2,1,1,1,1", RunProgram.lines(dir, "results_ActionMetrics_structure.csv").get(1));
		assertTrue(new File(dir, "results_ActionMetrics_TotalSkillDiaryResponses.csv").exists());
		assertFalse(new File(dir, "results_ActionMetrics_Total.csvSkillDiaryResponses.csv").exists());
	}

	/** mda.MDAModule and mda.FilterActionsAfterCompletion on the actions BBExtractSeqDB builds from the sample database. */
	@Test
	public void mdaExperiment() throws Exception {
		assertEquals(List.of("Identifier,Sequence,grade,condition",
				"S01,START{};READ{};CONCADD{};LINKADD{MDA_Effective=Effective|MDA_Support=Unsupported};"
						+ "LINKADD{MDA_Effective=Ineffective|MDA_Support=Unsupported};READ{};END{};START{};"
						+ "LINKCHG{MDA_Effective=Effective|MDA_Support=Unsupported};LINKADD{MDA_Effective=Effective|MDA_Support=Unsupported};"
						+ "QUIZ{MDA_Effective=Ineffective};READ{},7,feedback",
				S02), runMda("wems_201205"));
	}

	// links added in the expert's category are effective, wrong ones not; deleting a wrong link is
	// effective; no read relates to a link, so nothing is supported
	private static final String S02 = "S02,START{};LINKADD{MDA_Effective=Ineffective|MDA_Support=Unsupported};LINKREM{MDA_Effective=Effective|MDA_Support=Unsupported};"
			+ "LINKADD{MDA_Effective=Effective|MDA_Support=Unsupported};LINKADD{MDA_Effective=Ineffective|MDA_Support=Unsupported};READ{},8,control";

	/** A perfect final quiz, moved into S01's first session, ends the sequence after that session's shutdown. */
	@Test
	public void actionsAfterAPerfectFinalQuizAreDropped() throws Exception {
		String db = "ellatec_logs_test";
		String url = "jdbc:mysql://localhost/?allowMultiQueries=true";
		try (Connection c = DriverManager.getConnection(url, "root", password())) {
			c.createStatement().execute("DROP DATABASE IF EXISTS " + db);
			c.createStatement().execute("CREATE DATABASE " + db);
			c.setCatalog(db);
			for (String f : List.of("setup/BB.schema.sql", "setup/BB.sample_data.sql")) {
				c.createStatement().execute(new String(Files.readAllBytes(new File(f).toPath()), StandardCharsets.UTF_8));
			}
			PreparedStatement st = c.prepareStatement("UPDATE quiz_question SET type = ?, grade = ?");
			st.setString(1, "final");
			st.setString(2, "correct");
			st.executeUpdate();
			st = c.prepareStatement("UPDATE action SET session_id = ?, timestamp_offset = ? WHERE action_id = ?");
			st.setInt(1, 1);
			st.setInt(2, 100000);
			st.setInt(3, 11);
			st.executeUpdate();
		}
		try {
			assertEquals(List.of("Identifier,Sequence,grade,condition",
					"S01,START{};READ{};CONCADD{};LINKADD{MDA_Effective=Effective|MDA_Support=Unsupported};"
							+ "LINKADD{MDA_Effective=Ineffective|MDA_Support=Unsupported};READ{};QUIZ{MDA_Effective=Ineffective};END{},7,feedback",
					S02), runMda(db));
		} finally {
			try (Connection c = DriverManager.getConnection(url, "root", password())) {
				c.createStatement().execute("DROP DATABASE IF EXISTS " + db);
			}
		}
	}

	private static String password() {
		String password = System.getenv("ELLATEC_DB_PASSWORD");
		return password != null ? password : "ellatec";
	}

	/** Runs examples/mda.config on a database; paths in it are relative to examples/. */
	private List<String> runMda(String database) throws Exception {
		RunProgram.copyExamples(tmp.getRoot());
		File xml = new File(tmp.getRoot(), "config/mda.xml");
		String exp = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8)
				.replace("\"../", "\"" + new File("").getAbsolutePath() + "/")
				.replace("value=\"ellatec\"", "value=\"" + password() + "\"")
				.replace("database_name\" value=\"wems_201205\"", "database_name\" value=\"" + database + "\"");
		Files.write(xml.toPath(), exp.getBytes(StandardCharsets.UTF_8));
		RunProgram run = RunProgram.run(tmp.getRoot(), ExperimentCmdline.class.getName(), "--configfile", "mda.config");
		assertEquals(run.output, 0, run.exitCode);
		return RunProgram.lines(tmp.getRoot(), "out_mda.csv");
	}
}
