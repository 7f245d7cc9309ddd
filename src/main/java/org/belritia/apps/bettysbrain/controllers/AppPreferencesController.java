/*
 * Shows a preferences dialog for the user and agent names, genders and avatar looks, fills it from
 * stored preferences, and writes the chosen values back before stopping itself. On startup it
 * reads each key from the prefs service inside one Runnable given to Swing.runOnEdt, uses fixed
 * defaults for missing keys, and then initialises and shows the view. The view calls back through
 * preferencesSelected. Enum values are stored by name() and read back with valueOf, so the two
 * methods must agree on the same keys.
 */
package org.belritia.apps.bettysbrain.controllers;

import com.google.inject.Inject;

import java.util.logging.Logger;

import org.belritia.apps.bettysbrain.agents.avatars.AvatarComponents.Eyes;
import org.belritia.apps.bettysbrain.agents.avatars.AvatarComponents.Face;
import org.belritia.apps.bettysbrain.agents.avatars.AvatarComponents.Hair;
import org.belritia.apps.bettysbrain.agents.avatars.AvatarComponents.Shirt;
import org.belritia.apps.bettysbrain.view.AppPrefsView;
import org.belritia.caile.AbstractPrefsController;
import org.belritia.caile.conversation.services.AgentAvatarService.Gender;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PrefsService;
import org.belritia.util.Swing;

public class AppPreferencesController extends AbstractPrefsController implements AppPrefsView.Delegate {
	/**
	 * Preference keys. The gender and avatar keys hold enum constant names, which
	 * controllerStartUp parses with valueOf; a stored text that names no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	public static final String USER_NAME_KEY  = "user-name";
	public static final String USER_GENDER_KEY = "user-gender";
	public static final String AGENT_NAME_KEY = "agent-name";
	public static final String AGENT_GENDER_KEY = "agent-gender";
	public static final String AGENT_EYES_KEY = "agent-eyes";
	public static final String AGENT_FACE_KEY = "agent-face";
	public static final String AGENT_HAIR_KEY  = "agent-hair";
	public static final String AGENT_SHIRT_KEY = "agent-shirt";
	
	/**
	 * Field-injected, so it is set only after the constructor has run; it is first used at the end
	 * of controllerStartUp.
	 */
	@Inject Logger logger;
	
	private final AppPrefsView view;
	
	@Inject
	public AppPreferencesController(EventBusService bus, PrefsService prefs) {
		super(bus, prefs);
		
		// The view is built in the constructor with this controller as its delegate, so the
		// dialog's choices come back to preferencesSelected.
		view = new AppPrefsView(this);
	}
	
	@Override
	protected void controllerStartUp() throws Exception {
		// Reading the preferences and initialising and showing the view all go into a single
		// Runnable handed to Swing.runOnEdt, so the components are created and shown together on
		// the Swing event-dispatch path.
		Swing.runOnEdt(new Runnable() {
			
			@Override
			public void run() {
				String userName = prefs.getPref(USER_NAME_KEY);
				// A null from getPref counts as a missing key, and each value then falls back to a
				// default: User, FEMALE, Betty, FEMALE, BLUE eyes, FACE_0_1, HAIR_0 and a BLACK
				// shirt.
				if (userName == null) {
					userName = "User";
				}
				
				Gender userGender;
				String tmp = prefs.getPref(USER_GENDER_KEY);
				if (tmp == null) {
					userGender = Gender.FEMALE;
				} else {
					// valueOf needs the exact constant name that preferencesSelected wrote, so a
					// stored FEMALE gives Gender.FEMALE; any other spelling throws.
					userGender = Gender.valueOf(tmp);
				}
				
				String agentName = prefs.getPref(AGENT_NAME_KEY);
				if (agentName == null) {
					agentName = "Betty";
				}
				
				Gender agentGender;
				// tmp is reused for every enum-valued key, and each read overwrites the previous
				// text before it is parsed.
				tmp = prefs.getPref(AGENT_GENDER_KEY);
				if (tmp == null) {
					agentGender = Gender.FEMALE;
				} else {
					agentGender = Gender.valueOf(tmp);
				}
				
				Eyes agentEyes;
				tmp = prefs.getPref(AGENT_EYES_KEY);
				if (tmp == null) {
					agentEyes = Eyes.BLUE;
				} else {
					agentEyes = Eyes.valueOf(tmp);
				}
				
				Face agentFace;
				tmp = prefs.getPref(AGENT_FACE_KEY);
				if (tmp == null) {
					agentFace = Face.FACE_0_1;
				} else {
					agentFace = Face.valueOf(tmp);
				}
				
				Hair agentHair;
				tmp = prefs.getPref(AGENT_HAIR_KEY);
				if (tmp == null) {
					agentHair = Hair.HAIR_0;
				} else {
					agentHair = Hair.valueOf(tmp);
				}
				
				Shirt agentShirt;
				tmp = prefs.getPref(AGENT_SHIRT_KEY);
				if (tmp == null) {
					agentShirt = Shirt.BLACK;
				} else {
					agentShirt = Shirt.valueOf(tmp);
				}
				
				// All eight values are passed in before show, so the dialog opens already filled
				// with the stored or default choices.
				view.initComponents(userName, userGender, agentName, agentGender,
						agentEyes, agentFace, agentHair, agentShirt);
				view.show();
			}
		});
		
		// Logs the prefs object's string form after the view work has been handed to runOnEdt.
		logger.info(prefs.toString());
	}
	
	@Override
	protected void controllerShutDown() throws Exception {
		Swing.runOnEdt(new Runnable() {
			@Override
			public void run() {
				// Hides and then destroys the view through the same runOnEdt path that created it.
				view.hide();
				view.destroy();
			}
		});
		
		logger.info("prefs controller shutdown");
	}

	@Override
	public void preferencesSelected(String userName, Gender userGender, String agentName, Gender agentGender,
			Eyes eyes, Face face, Hair hair, Shirt shirt) {
		
		// Every key is written without a check. A null gender or avatar argument throws
		// NullPointerException at name() after the keys before it have already been set.
		prefs.setPref(USER_NAME_KEY, userName);
		prefs.setPref(USER_GENDER_KEY, userGender.name());
		prefs.setPref(AGENT_NAME_KEY, agentName);
		prefs.setPref(AGENT_GENDER_KEY, agentGender.name());
		prefs.setPref(AGENT_EYES_KEY, eyes.name());
		prefs.setPref(AGENT_FACE_KEY, face.name());
		prefs.setPref(AGENT_HAIR_KEY, hair.name());
		prefs.setPref(AGENT_SHIRT_KEY, shirt.name());
		
		// Saving ends this controller's work: it asks its own service to stop right after the last
		// write.
		stopAsync();
	}
}
