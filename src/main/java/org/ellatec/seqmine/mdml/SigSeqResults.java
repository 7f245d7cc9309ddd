/*
 * Builds a result set of SequenceNodes from mined sequential patterns and writes it as a
 * spreadsheet. The constructor takes each pattern's sequence and a clone of its metadata, passes
 * the sequences with the taxonomy to SignificantSequences, then walks every node reachable from
 * the returned roots and registers it with its pattern's metadata. toSpreadsheet writes a header
 * and then one row per node visit. It shares the lineNumber counter and the nodes' visited flags
 * with visit, and it resets the flags after writing. main builds three sample patterns and writes
 * them to a file.
 */
package org.ellatec.seqmine.mdml;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Closer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.ellatec.data.Dataset;
import org.ellatec.data.DatasetFromSeqString;
import org.ellatec.data.SeqPatResults;
import org.ellatec.data.SeqPattern;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.models.AbstractResults;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.models.Results;
import org.ellatec.datatools.utils.ELLATECException;

public class SigSeqResults extends AbstractResults<SequenceNode> {

	public static void main(String[] args) throws Exception{
		SeqPatResults patterns = new SeqPatResults("shortName", "genDescription", "dataDescription");
		
		addSamplePatterns(patterns);
		SigSeqResults results = new SigSeqResults(patterns, ExampleTaxonomy.createTaxonomy());
		
		results.toFile("Sample Test.csv");
	}
	
	private static void addSamplePatterns(SeqPatResults patterns) throws IOException, ELLATECException{
		Taxonomy tax = ExampleTaxonomy.createTaxonomy();
		// A header row followed by three two-dimensional sequences; each becomes a pattern with
		// gaps 0 and 0 and a "freq" value of 1, 2 and 3 in iteration order.
		String dsStr =
				"Identifier,Sequence\n" + 
				"A001,Chicago-chocolate\n" +
				"A002,Chicago-pretzel\n" +
				"A003,NY-chocolate";
		DatasetFromSeqString build = DatasetFromSeqString.newOrderedMultiDimensionBuilder(tax);
		Dataset ds = build.buildFromString(dsStr);
		int count = 1;
		for(Sequence seq : ds){
			MetaData md = new MetaData("freq", Integer.valueOf(count++));
			patterns.addResult(new SeqPattern(seq, 0, 0), md);
		}
	}
	
	private static final String lineSeparator = System.getProperty("line.separator");

	private List<SequenceNode> roots;

	@SuppressWarnings("javadoc")
	public SigSeqResults(SeqPatResults patterns, Taxonomy tax) {
		Map<Sequence, MetaData> originalMetadata = Maps.newHashMap();
		// Also fills originalMetadata, keyed by each pattern's sequence, for the lookups below.
		List<Sequence> seqs = convert(patterns, originalMetadata);

		SignificantSequences alg = new SignificantSequences(tax);
		roots = alg.run(seqs);

		Map<SequenceNode, MetaData> results = Maps.newHashMap();
		// A node reached through several parents is put into the map again with the same value, so
		// each node is added to the results only once.
		for (SequenceNode root : roots) {
			addResultsTraversal(root, results, originalMetadata);
		}
		for (Map.Entry<SequenceNode, MetaData> entry : results.entrySet()) {
			super.addResult(entry.getKey(), entry.getValue());
		}
	}

	private static void addResultsTraversal(SequenceNode node,
			Map<SequenceNode, MetaData> results, Map<Sequence, MetaData> originalMetadata) {
		
		// Looked up by the node's sequence; a node without a matching input pattern gets an empty
		// MetaData.
		MetaData md = originalMetadata.get(node.getSeq());
		if(md == null) {
			results.put(node, new MetaData());
		} else {
			results.put(node, md);
		}
		
		for (SequenceNode child : node.children) {
			addResultsTraversal(child, results, originalMetadata);
		}
	}

	private static List<Sequence> convert(SeqPatResults patterns, Map<Sequence, MetaData> originalMetadata) {
		List<Sequence> returnVal = Lists.newArrayList();
		
		for (SeqPattern pattern : patterns) {
			Sequence seq = pattern.getPatternSequence();
			returnVal.add(seq);
			MetaData m = patterns.getResultFeatures(pattern);
			// Cloned, so later changes to these results do not alter the input patterns' metadata.
			originalMetadata.put(seq, m.clone());
		}
		
		return returnVal;
	}

	@Override
	public void toFile(String outFileStr) throws IOException {
		// Uses tab indentation, comma columns and every feature key.
		toSpreadsheet(new File(outFileStr), "\t", ",", null);
	}

	public static final Charset CHARSET = Charsets.UTF_8;

	int lineNumber;
	
	public void toSpreadsheet(File outFile, String indentStr, String colSeparator, List<String> mdKeys) throws IOException{
		Writer writer;
		
		if (mdKeys == null) {
			// A null key list means every feature key, as returned by getAllFeatureMetaKeys.
			mdKeys = getAllFeatureMetaKeys();
		}
		
		lineNumber = 1;
		StringBuilder sb = new StringBuilder();
		
		for (String curKey : mdKeys) {
			sb.append(getFeatureName(curKey)).append(colSeparator);
		}
		sb.append("Line Number");
		sb.append(colSeparator).append("Pattern");
		sb.append(lineSeparator);
		
		lineNumber++;
		
		@SuppressWarnings("resource")
		Closer closer = Closer.create();
		try {
			// Closer closes the writer before the stream, flushing buffered text, and rethrow
			// preserves the IOException type.
			writer = closer.register(new OutputStreamWriter(
					closer.register(new FileOutputStream(outFile)),
					Charsets.UTF_8));
			writer.append(sb);
			for (SequenceNode root : roots) {
				visit(root, 0, writer, indentStr, colSeparator, mdKeys);
			}
			// Clears every flag, so a later write again prints each node's subtree in full.
			for (SequenceNode node : this) node.setVisited(false);
		} catch (Throwable e) {
			throw closer.rethrow(e);
		} finally {
			closer.close();
		}
	}
	
	public List<SequenceNode> getNodeList() {
		return roots;
	}
	
	private void visit(SequenceNode node, int indentCount, Writer writer, String indentString, String colSeparator, List<String> mdKeys) throws IOException{
		StringBuilder sb = new StringBuilder();
		
		for (String key : mdKeys) {
			sb.append(getResultFeatures(node).getToStr(key));
			sb.append(colSeparator);
		}
		
		// Already written nodes with children refer back to their first line
		if (node.isVisited() && !node.children.isEmpty()) {
			sb.append(node.lineNumber);
		}
		
		
		Sequence seq = node.name;
		// Overwrites the name on the node's own Sequence object before formatting, and the change
		// stays on that object after the write.
		seq.setName("");
		
		// Depth becomes leading separators, so depth 2 with "," adds ",," before the sequence.
		sb.append(Strings.repeat(colSeparator, indentCount));
		sb.append(seq.toStr(colSeparator, " -> ", " : ", null, ImmutableList.<String>of(), null, null, null, null));

		sb.append(lineSeparator);
		lineNumber++;
		writer.append(sb);
		
		if(node.isVisited()) {
			return;
		}
		
		node.setVisited(true);
		node.lineNumber = lineNumber - 1;
		
		for (SequenceNode child : node.children) {
			visit(child, indentCount + 1, writer, indentString, colSeparator, mdKeys);
		}
	}


	@Override
	public Results<SequenceNode> deepCopy() {
		throw new UnsupportedOperationException("Method not yet implemented.");
	}

	@Override
	public Results<SequenceNode> emptyCopy() {
		throw new UnsupportedOperationException("Method not yet implemented.");
	}
}
