/*
 * Contract for adding a named measure to metadata, either for one pattern instance or for a whole
 * instance result set.
 */
package org.ellatec.seqmine.ptrninstantiation;

import java.util.List;

import org.ellatec.data.SeqPatInstResults;
import org.ellatec.data.SeqPatInstance;
import org.ellatec.datatools.models.MetaData;

public interface InstanceMeasure {

	public List<String> addMeasureToMD(SeqPatInstance instance, MetaData md, String measureName);
	public List<String> addMeasureToMD(SeqPatInstResults input, String measureName);

}
