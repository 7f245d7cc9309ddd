/*
 * Contract for the main window: lifecycle calls plus showActivity, and a Delegate that receives
 * user requests for notes, agent conversations, tab switches and quitting.
 */
package org.belritia.apps.bettysbrain.view;

import java.util.List;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;

public interface MasterView {
	interface Delegate {
		void addNoteDialogSubmitted(String noteText, List<String> tags);
		void addNoteDialogCancelled();
		void agentConversationRequested(Agent agent);
		void tabSwitchRequested(Activity activity);
		void addNoteRequested();
		void quitRequested();
	}

	void init();
	void show();
	void hide();
	void destroy();

	void showActivity(Activity activity);
}
