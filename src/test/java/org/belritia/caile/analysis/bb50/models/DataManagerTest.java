/*
 * Loads bob's coherence graph for the climate-change unit through DataManager and checks the
 * support links between actions. The unit store is set before loadCoherenceGraph is called, in
 * that order. The test checks that actionListPositions maps each action's id to its index in
 * coherenceGraph. It also checks that long reads of the cc-sources page and link feedback list
 * later link additions and the deletion among their supported actions.
 */
package org.belritia.caile.analysis.bb50.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AddCausalLinkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.DeleteCausalLinkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.LinkCorrectnessFeedbackAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewPageAction;
import org.belritia.caile.analysis.RecordedSessions;
import org.belritia.caile.analysis.WorkDir;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.junit.Test;

public class DataManagerTest {

	@Test
	public void loadingTheGraphLinksEachSupportingActionForwardToTheActionsItSupports() throws Exception {
		WorkDir dir = RecordedSessions.bettysBrain();
		// Paths to the data, content and tutorial-problems folders of the work dir.
		DataManager data = new DataManager(dir.file("data").getPath(), dir.file("content").getPath(), dir.file("tutorial-problems").getPath());
		// First unit whose name starts with climate-change-dks; next() throws
		// NoSuchElementException if there is none.
		Unit unit = data.getUnitsStartingWith("climate-change-dks").iterator().next();
		Subject bob = data.subjects.findSubjectByUserName("bob");
		data.setUnitStore(unit);
		data.loadCoherenceGraph(unit, bob);

		assertEquals(77, data.coherenceGraph.size());
		List<UUID> sourcesRead = Lists.newArrayList();
		List<UUID> feedback = Lists.newArrayList();
		List<UUID> linkAdds = Lists.newArrayList();
		UUID deletion = null;
		for (AbstractAction a : data.coherenceGraph) {
			// indexOf returns the first equal element, so this also fails if an equal action
			// appears earlier in the list.
			assertEquals(data.coherenceGraph.indexOf(a), (int) data.actionListPositions.get(a.getId()));
			// Only views of cc-sources lasting over 10,000 ms count, such as the 15 s read.
			if (a instanceof ViewPageAction && ((ViewPageAction) a).getPageId().equals("cc-sources") && a.getDuration().getMillis() > 10000) {
				sourcesRead.addAll(a.getSupportedActions());
			} else if (a instanceof LinkCorrectnessFeedbackAction) {
				feedback.addAll(a.getSupportedActions());
			} else if (a instanceof AddCausalLinkAction) {
				linkAdds.add(a.getId());
			} else if (a instanceof DeleteCausalLinkAction) {
				// Holds the last DeleteCausalLinkAction seen; stays null if there is none.
				deletion = a.getId();
			}
		}
		// the 15 s read of "Where Greenhouse Gases Come From" supports both links added after it,
		// the mentor's feedback on the trees link supports its deletion
		assertTrue(sourcesRead.containsAll(linkAdds));
		assertEquals(2, linkAdds.size());
		assertTrue(feedback.contains(deletion));
	}
}
