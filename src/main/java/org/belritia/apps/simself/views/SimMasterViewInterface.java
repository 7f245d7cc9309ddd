/*
 * Sets the contract between the main window and its controller. The view reports user requests
 * through Delegate, and the controller drives the window by calling init, show, and the activity
 * and conversation methods.
 */
package org.belritia.apps.simself.views;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.conversation.services.AgentAvatarService;

public interface SimMasterViewInterface {

	public interface Delegate {
		void quitRequested();
		void userRequestsConversation(Agent addressee);
		void userRequestsActivitySwitch(Activity activity);
	}
	
	void init(AgentAvatarService agentAvatarService);
	
	void destroy();
	
	void show();
	
	void showActivity(Activity newActivity);
	
	void showConversation();
	
	void hideConversation();
}
