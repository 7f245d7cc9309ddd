package org.ellatec.cluster.tree;

import static org.junit.Assert.assertEquals;

import org.ellatec.data.Dataset;
import org.ellatec.data.DatasetFromSeqString;
import org.ellatec.data.Sequence;
import org.junit.Test;

public class DecisionTreeTest {

	/** s4 reads twice and the others once, which splits the root; no item has a map score, so every leaf gives class 0. */
	@Test
	public void buildsATreeThatClassifiesItsSequences() throws Exception {
		DatasetFromSeqString builder = DatasetFromSeqString.newSingleDimensionBuilder("defaultPrimaryKey", "defaultPrimaryRoot");
		builder.setSkipRows(1);
		builder.setSeqNameColumn(0);
		builder.setSeqStringColumn(1);
		Dataset data = builder.buildFromString("ID,Sequence\ns1,read;edit\ns2,read;quiz\ns3,edit;read\ns4,read;edit;read\n");
		DecisionTree tree = new DecisionTree();
		tree.buildTree(data);
		for (Sequence s : data) {
			assertEquals(0, tree.classify(s));
		}
	}
}
