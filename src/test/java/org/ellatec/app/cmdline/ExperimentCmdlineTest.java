package org.ellatec.app.cmdline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.ellatec.RunProgram;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the example experiments in examples/ with ExperimentCmdline, as the README tells users to,
 * and checks what the modules write. Each example wires several modules; the comments name them.
 */
public class ExperimentCmdlineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;

	private RunProgram runExp(String... args) throws Exception {
		dir = tmp.getRoot();
		if (!new File(dir, "sequences.csv").exists()) {
			RunProgram.copyExamples(dir);
		}
		RunProgram run = RunProgram.run(dir, ExperimentCmdline.class.getName(), args);
		assertEquals(run.output, 0, run.exitCode);
		return run;
	}

	/** Copies the examples, as runExp does, and replaces each from-to pair of text in one of them. */
	private void edit(String name, String... fromTo) throws Exception {
		dir = tmp.getRoot();
		if (!new File(dir, "sequences.csv").exists()) {
			RunProgram.copyExamples(dir);
		}
		File f = new File(dir, name);
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		for (int i = 0; i < fromTo.length; i += 2) {
			text = text.replace(fromTo[i], fromTo[i + 1]);
		}
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private List<String> lines(String name) throws Exception {
		return RunProgram.lines(dir, name);
	}

	private static List<String> firstColumns(List<String> lines, int n) {
		List<String> out = new ArrayList<String>();
		for (String l : lines) {
			String[] cols = l.split(",", -1);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < n && i < cols.length; i++) {
				sb.append(i > 0 ? "," : "").append(cols[i]);
			}
			out.add(sb.toString());
		}
		return out;
	}

	/** SeqFileIn, SeqFilter, SeqPatternMine, ResultFilter, ResultSort, PatternStatsByDS, OutSeqPatternResults, SeqPatternIFreq, OutSeqData, OutDataset; InDataset reads OutDataset's files back. */
	@Test
	public void patternMiningExperiment() throws Exception {
		runExp("--configfile", "spm.config");

		// contiguous patterns (max gap 0) in at least 3 of the 4 sequences
		assertEquals(List.of(
				"Pattern,I-Support (I-Frequency Mean),I-Frequency Std Dev,I-Frequency Total,S-Frequency Total,S-Support (S-Frequency %)",
				"read,1.5,0.5773502691896257,6.0,4,1.0",
				"read -> edit,1.25,0.5,5.0,4,1.0",
				"read -> edit -> quiz,1.0,0.0,4.0,4,1.0",
				"edit,2.0,0.0,8.0,4,1.0",
				"edit -> quiz,1.0,0.0,4.0,4,1.0",
				"quiz,1.25,0.5,5.0,4,1.0"), lines("pats.csv").subList(0, 7));
		// length >= 2, sorted by I-Support, descending
		assertEquals(List.of("read -> edit", "read -> edit -> quiz", "edit -> quiz", ""),
				firstColumns(lines("pats_long_sorted.csv"), 1).subList(1, 5));
		// occurrences per sequence
		assertEquals(List.of("s1,2,2,1,2,1,1", "s2,1,1,1,2,1,1", "s3,2,1,1,2,1,2", "s4,1,1,1,2,1,1"),
				lines("results_ptrnifreq.csv").subList(1, 5));
		// grade >= 5 keeps s1, s2, s3
		assertEquals(List.of("Identifier,Sequence,group,grade", "s1,read;edit;quiz;read;edit,A,7",
				"s2,read;edit;quiz;edit,A,5", "s3,read;quiz;edit;read;edit;quiz,B,8"),
				lines("output_sequences.csv"));
		assertEquals("read -> edit,1.3333333333333333,0.5773502691896257,4.0,3,1.0,good",
				lines("results_stats_by_DS_good.csv").get(2));

		// The three files OutDataset wrote, read back with InDataset, give the same sequences; a
		// value holding a comma and quotes survives InDataset -> OutDataset.
		Files.write(new File(dir, "ds_sequences.csv").toPath(), ("Seq ID,group,grade,note\n"
				+ "s1,A,7,\"late, \"\"ok\"\"\"\ns2,A,5,\ns3,B,8,\ns4,B,4,\n").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "config/back.xml").toPath(), ("<config><experimentdef>"
				+ "<source><type>InDataset</type><name>back</name>"
				+ "<param name=\"inDataset.taxonomyFile\" value=\"ds_taxonomy.csv\"/>"
				+ "<param name=\"inDataset.seqFile\" value=\"ds_sequences.csv\"/>"
				+ "<param name=\"inDataset.itemFile\" value=\"ds_items.csv\"/>"
				+ "<param name=\"inDataset.numberEventMetadata\" value=\"0\"/>"
				+ "<param name=\"inDataset.numberDimensions\" value=\"1\"/>"
				+ "<param name=\"inDataset.numberItemMetadata\" value=\"0\"/></source>"
				+ "<output><type>OutSeqData</type><name>o</name><input>back</input>"
				+ "<param name=\"out.seqfile.filename\" value=\"back.csv\"/></output>"
				+ "<output><type>OutDataset</type><name>d</name><input>back</input>"
				+ "<param name=\"outDataset.taxonomyFile\" value=\"ds2_taxonomy.csv\"/>"
				+ "<param name=\"outDataset.seqFile\" value=\"ds2_sequences.csv\"/>"
				+ "<param name=\"outDataset.itemFile\" value=\"ds2_items.csv\"/></output>"
				+ "</experimentdef></config>").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "back.config").toPath(),
				"<configuration><xml fileName=\"back.xml\"/></configuration>".getBytes(StandardCharsets.UTF_8));
		runExp("--configfile", "back.config");
		List<String> back = lines("back.csv");
		assertEquals(5, back.size());
		assertTrue(back.get(1), back.get(1).startsWith("s1,read;edit;quiz;read;edit,"));
		assertTrue(back.get(4), back.get(4).startsWith("s4,edit;read;edit;quiz,"));
		String s1 = lines("ds2_sequences.csv").get(1);
		assertTrue(s1, s1.startsWith("s1,") && s1.contains(",\"late, \"\"ok\"\"\""));
		assertEquals(lines("ds_items.csv"), lines("ds2_items.csv"));
	}

	/** A SeqFilter constraint that cannot be parsed filters nothing through: no sequences are written. */
	@Test
	public void unparsableSeqFilterConstraintPassesNoSequences() throws Exception {
		edit("config/spm.xml", "[grade = Integer: >= 5]", "[grade = Integer: >=]");
		runExp("--configfile", "spm.config");
		assertTrue(new File(dir, "pats.csv").exists());
		assertFalse(new File(dir, "output_sequences.csv").exists());
	}

	/** Options not set in the experiment file are taken from the command line; gaps change the patterns. */
	@Test
	public void commandLineOverridesModuleDefaults() throws Exception {
		runExp("--configfile", "spm.config", "--spm.maxgap", "-1", "--out.seqfile.filename", "kept.csv");
		assertTrue(new File(dir, "kept.csv").exists());
		assertFalse(new File(dir, "output_sequences.csv").exists());
		List<String> pats = firstColumns(lines("pats.csv"), 1);
		// read ... quiz occurs in all 4 sequences when any gap is allowed (only in s3 without gaps)
		assertTrue(pats.toString(), pats.contains("read -> quiz"));
		assertFalse(pats.contains("quiz -> read"));
	}

	/** The regex constraint may name an item that is a regex metacharacter: "-?*" keeps the item "?" out of the patterns. */
	@Test
	public void regexConstraintWithAMetacharacterItem() throws Exception {
		dir = tmp.getRoot();
		RunProgram.copyExamples(dir);
		Files.write(new File(dir, "sequences.csv").toPath(), ("ID,Sequence,group,grade\n"
				+ "s1,read;?;edit;quiz,A,7\ns2,read;?;quiz;edit,A,5\ns3,?;read;quiz,B,8\ns4,edit;?;quiz,B,4\n")
				.getBytes(StandardCharsets.UTF_8));
		runExp("--configfile", "spm.config", "--spm.regex=-?*");
		assertEquals(List.of("read", "edit", "quiz", ""), firstColumns(lines("pats.csv"), 1).subList(1, 5));
	}

	/** A module's configfile given as an absolute path is read as it is, not under the config base path. */
	@Test
	public void moduleConfigFileWithAnAbsolutePath() throws Exception {
		dir = tmp.getRoot();
		RunProgram.copyExamples(dir);
		File elsewhere = tmp.newFolder("elsewhere");
		File props = new File(elsewhere, "seqin.properties");
		Files.write(props.toPath(), "in.seqfile.filename=sequences.csv\n".getBytes(StandardCharsets.UTF_8));
		File def = new File(elsewhere, "seqin.xml");
		Files.write(def.toPath(), ("<configuration><properties fileName=\"" + props.getAbsolutePath() + "\"/></configuration>")
				.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "config/abs.xml").toPath(), ("<config><experimentdef>"
				+ "<source><type>SeqFileIn</type><name>seqs</name><configfile>" + def.getAbsolutePath() + "</configfile></source>"
				+ "<output><type>OutSeqData</type><name>o</name><input>seqs</input>"
				+ "<param name=\"out.seqfile.filename\" value=\"abs.csv\"/></output>"
				+ "</experimentdef></config>").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "abs.config").toPath(),
				"<configuration><xml fileName=\"abs.xml\"/></configuration>".getBytes(StandardCharsets.UTF_8));
		runExp("--configfile", "abs.config");
		assertEquals(lines("sequences.csv").subList(1, 5), lines("abs.csv").subList(1, 5));
	}

	@Test
	public void helpListsModuleOptions() throws Exception {
		RunProgram run = runExp("-h", "SeqPatternMine");
		assertTrue(run.output, run.output.contains("--spm.minsupport <VALUE>"));
		assertTrue(run.output.contains("--spm.maxgap <VALUE>"));
	}

	/** InDataset, MetaTimeInterval, MarkItemsByMeta, MarkItemsByMetaConstraint, MarkApplyToItems, ItemFilter, SeqCondenseEvents, DSMerge, SeqMDAddByConstraints, OutItemMetadata, OutItemMetadataAgg, OutSeqMetadataAgg, OutSeqByValsMDAgg, SegmentFilter, SegmentCalcOut. */
	@Test
	public void transformExperiment() throws Exception {
		runExp("--configfile", "transform.config");

		assertEquals(List.of("t1,30;10;120;10", "t2,90;20;10", "t3,10;10;180;10"),
				lines("output_item_md_time_to_next.csv").subList(1, 4));
		assertEquals("t1,read-fast;edit-fast;edit-slow;quiz-fast;read,A,8", lines("out_speed.csv").get(1));
		assertEquals("t2,read-long;edit;quiz;quiz;edit,A,6", lines("out_pause.csv").get(2));
		assertEquals("t1,read;edit;edit;read,A,8", lines("out_readedit.csv").get(1));
		assertEquals("g6,quiz-MULT;edit;quiz-MULT;edit;quiz,B,3,2", lines("out_condensed.csv").get(6));
		assertEquals(14, lines("out_merged.csv").size());
		assertEquals(List.of("t1,read;edit;edit;quiz;read,high,A,8", "t2,read;edit;quiz;quiz;edit,high,A,6",
				"t3,quiz;quiz;edit;read;edit,low,B,3"), lines("out_levels.csv").subList(1, 4));
		assertEquals("t1,,42.5,52.51983752196244,170.0,20.0,120.0,10.0,4",
				lines("results_agg_item_metadata.csv").get(1));
		assertEquals(List.of("high,,7.0,1.4142135623730951,14.0,7.0,8.0,6.0,2", "low,,3.0,0.0,3.0,3.0,3.0,3.0,1"),
				lines("results_agg_seq_metadata.csv").subList(1, 3));
		assertEquals("A,,7.0,1.4142135623730951,14.0,7.0,8.0,6.0,2", lines("results_agg_by_group.csv").get(1));
		// score rises in t1 (slope 1) and t3 (slope 0.5), falls in t2
		assertEquals(List.of("t1_Seg1,read;edit;edit;quiz;read,A,8", "t3_Seg1,quiz;quiz;edit;read;edit,B,3"),
				lines("out_rising.csv").subList(1, 3));
		assertTrue(lines("results_segment_seq.csv").get(2).contains(",-0.8,5,"));
		assertTrue(new File(dir, "charts/t2.png").exists());
	}

	/** SeqCondenseEvents with a window of 1 condenses every run, single events included. */
	@Test
	public void condenseWithWindowOfOne() throws Exception {
		edit("config/transform.xml", "\"seqcondense.window\" value=\"2\"", "\"seqcondense.window\" value=\"1\"");
		runExp("--configfile", "transform.config");
		assertEquals("g6,quiz-MULT;edit-MULT;quiz-MULT;edit-MULT;quiz-MULT,B,3,2", lines("out_condensed.csv").get(6));
	}

	/** InDataset reads an item file with a gap in t1's event numbers, as OutDataset writes for an event with no items. */
	@Test
	public void datasetWithAnEventWithoutItems() throws Exception {
		edit("timed_items.csv", "t1,1,1030000,day1,30,2,edit\n", "");
		runExp("--configfile", "transform.config");
		assertEquals("t1,read;edit;quiz;read,high,A,8", lines("out_levels.csv").get(1));
	}

	/** SegmentCalcOut charts a sequence with none of the point events: its one segment holds no points. */
	@Test
	public void segmentChartsWithoutPointEvents() throws Exception {
		edit("config/transform.xml", "\"segment.points.use_all_events\" value=\"TRUE\"", "\"segment.points.events\" value=\"help\"");
		runExp("--configfile", "transform.config");
		assertEquals("t1,", lines("results_segment_seq.csv").get(1));
		assertTrue(new File(dir, "charts/t1.png").exists());
	}

	/** HeatMapOut, ResultHeatMapOut, PitchSeqPatternMine (HeatChart, ColorUtils, CollectionHelper). */
	@Test
	public void heatMapExperiment() throws Exception {
		runExp("--configfile", "heat.config");

		List<String> bins = lines("results_HMBins-groups.csv");
		assertTrue(bins.contains("edit,A,Occurrence Counts,5.0,3.0,4.0,3.0"));
		assertTrue(bins.contains("quiz,B,Occurrence Counts,8.0,6.0,8.0,3.0"));
		// the highest value is drawn in the high colour (#213737), the lowest in the low one (White)
		BufferedImage img = ImageIO.read(new File(dir, "heatmaps/groups-edit-ptrn1.png"));
		assertTrue(hasColour(img, 0x213737));
		assertTrue(hasColour(img, 0xFFFFFF));
		assertTrue(ImageIO.read(new File(dir, "rheat_pattern0heat-chart.png")) != null);
		assertTrue(ImageIO.read(new File(dir, "pitch_pattern0heat-chart.png")) != null);
		assertTrue(lines("results_spm_pitch.csv").contains("{edit},2.5,0.5270462766947299,25.0,10,1.0"));
	}

	/** With a step size, sequences get different numbers of bins, so the values file has no fixed bin columns. */
	@Test
	public void heatMapValuesWithAStepSize() throws Exception {
		runExp("--configfile", "heat.config", "--heat.out.stepsize", "2");
		assertEquals("Pattern,Dataset,Type of Bin Values,Bins:", lines("results_HMBins-groups.csv").get(0));
	}

	private static boolean hasColour(BufferedImage img, int rgb) {
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				if ((img.getRGB(x, y) & 0xFFFFFF) == rgb) return true;
			}
		}
		return false;
	}

	/** SeqPatternFileIn, DiffSeqMine, IGGroupsTemporal, IGTemporal, PatternTransitionAnalysis, PatternInstanceStats, ResultMerge, OutSeqPatInstResults. */
	@Test
	public void groupComparisonExperiment() throws Exception {
		runExp("--configfile", "mining.config");

		List<String> dsm = lines("results_dsm.csv");
		assertTrue(dsm.contains("read -> edit,3.0,1.0,A,NaN,1.0,0.0,3.0,0.0,Infinity"));
		assertTrue(dsm.contains("quiz -> quiz,-2.0,-1.0,B,NaN,0.0,1.0,0.0,2.0,Infinity"));
		// 17 of the 71 events are read
		assertTrue(lines("pats_transitions.csv").get(1).startsWith("read,1.7,"));
		assertTrue(lines("pats_transitions.csv").get(1).endsWith(",0.23943661971830985,0.23943661971830985,1.0"));
		// 3 instances of read -> edit in each A sequence; quiz -> quiz 13 times in B (overlapping ones counted)
		int readEdit = 0;
		int quizQuiz = 0;
		for (String l : lines("pattern_instances.csv")) {
			if (l.startsWith("read -> edit,")) readEdit++;
			if (l.startsWith("quiz -> quiz,")) quizQuiz++;
		}
		assertEquals(15, readEdit);
		assertEquals(13, quizQuiz);
		assertEquals(List.of("read -> edit,1.5,1.5811388300841898,15.0,5,0.5", "quiz -> quiz,1.0,1.0540925533894598,10.0,5,0.5"),
				lines("pats_merged.csv").subList(1, 3));
		List<String> ig = firstColumns(lines("pats_ig.csv"), 1);
		assertEquals(List.of("read -> edit", "quiz -> quiz", "edit -> quiz"), ig.subList(1, 4));
		assertTrue(lines("pats_igt.csv").get(0).contains("TIPS_InfoGain"));
	}

	/** PatternTransitionAnalysis with a memory of 1 event: single events get no lift, longer patterns still do. */
	@Test
	public void transitionAnalysisWithMemoryOfOne() throws Exception {
		runExp("--configfile", "mining.config", "--transition.analysis.randommodel.memory.numevents", "1");

		List<String> trans = lines("pats_transitions.csv");
		assertTrue(trans.toString(), trans.contains("read,1.7,1.8287822299126937,17.0,5,0.5,,,"));
		assertTrue(trans.contains("read -> edit,1.5,1.5811388300841898,15.0,5,0.5,0.23943661971830985,0.2459016393442623,1.0270009643201543"));
	}

	/** MultiDimSeqFileIn, MDMLPreprocessing, OutSignificantSequences, OutSigLinks, OutCollapseLinks. */
	@Test
	public void multiDimensionalExperiment() throws Exception {
		RunProgram run = runExp("--configfile", "mdml.config");

		// home-read: in all A sequences, in no B sequence
		boolean found = false;
		for (String l : lines("output_significant_sequences.csv")) {
			if (l.endsWith(",home-read")) {
				found = true;
				assertTrue(l, l.startsWith("4.08248290463863,0.0,1.6666666666666667,1.0,A,"));
			}
		}
		assertTrue(found);
		// school-read is in 1 of 6 sequences, below the multi-support of 0.5
		assertEquals("m3,home-edit;home-read;home-edit,A", lines("out_maf.csv").get(3));
		assertTrue(new File(dir, "OutSigLinks.ser").exists());
		// OutSigLinks gets the tree's 22 links; OutCollapseLinks collapses them down to 11
		assertTrue(run.output, run.output.contains("CollapsCutoff::11") && run.output.contains("CollapseLeft::22"));
	}

	/** An item whose action (reading) starts with the pattern's (read), earlier in the same event, leaves the later home-read counted. */
	@Test
	public void multiDimensionalItemAfterALongerValue() throws Exception {
		edit("mdtaxonomy.csv", "study,read,edit", "study,read,edit,reading");
		edit("mdgroups.csv", "m1,home-read;", "m1,home-reading:home-read;", "m2,home-read;", "m2,home-reading:home-read;",
				"m3,school-read;home-edit;home-read;", "m3,school-read;home-edit;home-reading:home-read;");
		runExp("--configfile", "mdml.config", "--in.seqfile.item_delimrx", ":");
		// home-read: I-Support (A) 5 / 3 and S-Support (A) 1, as without the reading items
		List<String> homeRead = new ArrayList<String>();
		for (String l : lines("output_significant_sequences.csv")) {
			if (l.endsWith(",home-read")) homeRead.add(l.split(",")[6] + "," + l.split(",")[7]);
		}
		assertEquals(List.of("1.6666666666666667,1.0"), homeRead);
	}

	/** OutSignificantSequences: a pattern in exactly 7 of 10 sequences meets a minimum support of 0.7. */
	@Test
	public void significantSequencesAtTheMinimumSupport() throws Exception {
		dir = tmp.getRoot();
		RunProgram.copyExamples(dir);
		StringBuilder csv = new StringBuilder("ID,Sequence,group\n");
		for (int i = 0; i < 10; i++) csv.append("a" + i + (i < 7 ? ",home-read;home-edit,A\n" : ",home-edit;home-edit,A\n"));
		csv.append("b1,school-quiz;home-edit,B\n");
		Files.write(new File(dir, "mdgroups.csv").toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));
		runExp("--configfile", "mdml.config", "--dsm.minsupport", "0.7");
		boolean found = false;
		for (String l : lines("output_significant_sequences.csv")) {
			if (l.endsWith(",home-read")) {
				found = true;
				assertTrue(l, l.contains(",A,"));
			}
		}
		assertTrue(found);
	}

	/** ClusterByPat (Weka X-Means, Java-ML scores), ClusterIterativeDTIPS, PatternTreeCluster. */
	@Test
	public void clusteringExperiment() throws Exception {
		RunProgram run = runExp("--configfile", "cluster.config");

		String clusterA = null;
		String clusterB = null;
		int n = 0;
		boolean data = false;
		for (String l : lines("clusters_clustering_instances.arff")) {
			if (l.startsWith("@data")) { data = true; continue; }
			if (!data || l.isEmpty()) continue;
			String[] cols = l.split(",");
			String seq = cols[cols.length - 2];
			String cluster = cols[cols.length - 1];
			int num = Integer.parseInt(seq.substring(1));
			if (num <= 5) {
				if (clusterA == null) clusterA = cluster;
				assertEquals(seq, clusterA, cluster);
			} else {
				if (clusterB == null) clusterB = cluster;
				assertEquals(seq, clusterB, cluster);
			}
			n++;
		}
		assertEquals(10, n);
		assertFalse(clusterA.equals(clusterB));
		assertTrue(run.output.contains("SSE Score (Java-ML from cluster-assigned dataset): 0.2676020408163"));
		assertTrue(new File(dir, "results_clusterInit0Iter0_feature_evaluation.txt").exists());
		assertTrue(lines("dectree_out.txt").toString().contains("Splitting Pattern"));
	}

	/** PatternTreeCluster ends when no pattern divides the data: edit comes twice in every sequence of both groups. */
	@Test
	public void patternTreeEndsWithoutADividingPattern() throws Exception {
		dir = tmp.getRoot();
		RunProgram.copyExamples(dir);
		StringBuilder csv = new StringBuilder("ID,Sequence,group\n");
		for (int i = 0; i < 10; i++) csv.append("s" + i + (i < 5 ? ",read;edit;read;edit,A\n" : ",quiz;edit;quiz;edit,B\n"));
		Files.write(new File(dir, "groups.csv").toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));
		runExp("--configfile", "cluster.config");
		assertTrue(lines("dectree_out.txt").contains("LATE-LEAF! (no good splits available)"));
		// the late leaf is classified: no sequence has a map score, so its median equals the root's
		assertTrue(lines("dectree_out.txt").contains("Classification: 2"));
	}

	/** HmmGen and StateTransGraph (jahmm stand-in, Graphviz dot). */
	@Test
	public void hmmExperiment() throws Exception {
		runExp("--configfile", "hmm.config");

		// one state fits 19 observations best; its emissions are the observed frequencies
		String dot = String.join("\n", lines("hmm.dot"));
		assertTrue(dot, dot.contains("edit 0.42, quiz 0.26, read 0.32"));
		assertTrue(new File(dir, "hmm.png").length() > 0);
		assertTrue(new File(dir, "StateTransGraph_HMM.png").length() > 0);
		assertTrue(new File(dir, "stg/states_bins.csv").exists());
		assertFalse(new File(dir, "drawHMM.bat").exists());
	}

	/** SeqGen, SpreadsheetMerge, ModuleDocs (class enumeration), ResultsComparison (CompareFiles). */
	@Test
	public void jobsExperiment() throws Exception {
		RunProgram.copyExamples(tmp.getRoot());
		// the comparison must see a changed file
		Files.write(new File(tmp.getRoot(), "expected/output_sequences.csv").toPath(),
				"other\n".getBytes(StandardCharsets.UTF_8));
		runExp("--configfile", "jobs.config");

		assertEquals(List.of("Key,ID,group,grade", "s3,s3,B,NA", "s1,s1,A,7", "s2,s2,NA,5"),
				lines("merged_sheets.csv"));
		String docs = String.join("\n", lines("module_docs.txt"));
		assertTrue(docs.contains("*SeqPatternMine* module."));
		assertTrue(docs.contains("*HmmGen* module."));
		assertFalse(docs.contains("*MongoDBBase* module."));
		List<String> report = lines("comparison.txt");
		assertEquals("Experiment: spm.config", report.get(0));
		assertTrue(report.toString(), report.contains("MISMATCH\t./output_sequences.csv"));
		assertTrue(report.contains("OK\t./pats.csv"));
		assertTrue(lines("out_gen.csv").isEmpty());
	}

	/** ModuleDocs given a package none of whose classes is loaded fails alone; the later jobs still run. */
	@Test
	public void moduleDocsOfUnloadedPackage() throws Exception {
		edit("config/jobs.xml", "value=\"module_docs.txt\"/>",
				"value=\"module_docs.txt\"/><param name=\"moduledocs.package\" value=\"org.ellatec.util.SeqPtrnFSM\"/>");
		runExp("--configfile", "jobs.config");
		assertTrue(lines("comparison.txt").contains("OK\t./pats.csv"));
	}

	/** BBMetaReadInfo and BBMetaRelScore on the Betty's Brain sample database (setup/mariadb.sh, as .ci/run does). */
	@Test
	public void bettysBrainDatabaseExperiment() throws Exception {
		RunProgram.copyExamples(tmp.getRoot());
		File xml = new File(tmp.getRoot(), "config/bb.xml");
		String exp = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8)
				.replace("\"../", "\"" + new File("").getAbsolutePath() + "/");
		String password = System.getenv("ELLATEC_DB_PASSWORD");
		if (password != null) {
			exp = exp.replace("value=\"ellatec\"", "value=\"" + password + "\"");
		}
		Files.write(xml.toPath(), exp.getBytes(StandardCharsets.UTF_8));
		runExp("--configfile", "bb.config");

		List<String> out = lines("out_bb.csv");
		assertEquals("Identifier,Sequence,grade,condition,Average Relevance Score", out.get(0));
		// first and repeated reads of the same page; 1 relevant action of 11
		assertTrue(out.get(1), out.get(1).startsWith("S01,START{rel_score=0};READ-FRST{rel_score=0};CONCADD{rel_score=0};LINKADD{rel_score=1};"));
		assertTrue(out.get(1), out.get(1).endsWith(";READ-REPT{rel_score=0},7,feedback,0.09090909090909091"));
		assertTrue(out.get(2), out.get(2).endsWith(",8,control,0.16666666666666666"));
	}
}
