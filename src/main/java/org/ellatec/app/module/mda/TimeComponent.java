/*
 * Adds up one user's total session time and total time spent in a tutorial mode. It reads startup,
 * shutdown and program-mode-switch actions, and the actions must be passed to processAction in
 * time order. A small state machine moves from NO_SUPPORT to a KC or MON support mode, then into
 * its tutorial, and back to NO_SUPPORT. The totals are exported as a row whose columns match
 * getHeader.
 */
package org.ellatec.app.module.mda;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import org.ellatec.bettysbrain.util.action.Action;
import org.ellatec.bettysbrain.util.action.ActionProgramModeSwitch;
import org.ellatec.bettysbrain.util.action.ActionShutdown;
import org.ellatec.bettysbrain.util.action.ActionStartup;
import org.ellatec.datatools.utils.Debug;

public class TimeComponent {
	private String userId;
	/**
	 * Starts at NO_SUPPORT and is not reset by startup or shutdown, so a mode carries over between
	 * sessions.
	 */
	private ProgramMode programMode;
	
	private long totalSystemTimeMs;
	private long totalTutorialTimeMs;
	
	private long sessionStartTimeMs;
	private long sessionEndTimeMs;
	/**
	 * A value of 0 means no tutorial interval is open; the tutorial-end branches rely on this.
	 */
	private long tutorialStartTimeMs;
	private long tutorialEndTimeMs;
	
	private boolean inSession;
	
	public static enum ProgramMode {
		NO_SUPPORT("NoSupport"), KC_SUPPORT("KCSupport"), KC_TUTORIAL("KCTutorial"), MON_SUPPORT("MonSupport"), MON_TUTORIAL("MonTutorial");
		private final String text;
		private ProgramMode(final String text) {
	        this.text = text;
	    }
	    @Override
	    public String toString() {
	        return text;
	    }
	};
	
	public TimeComponent(String userId) {
		this.userId = userId;
		this.totalSystemTimeMs = 0;
		this.totalTutorialTimeMs = 0;
		this.sessionStartTimeMs = 0;
		this.sessionEndTimeMs = 0;
		this.tutorialStartTimeMs = 0;
		this.tutorialEndTimeMs = 0;
		this.programMode = ProgramMode.NO_SUPPORT;
		this.inSession = false;
	}

	public void processAction(Action action, Date timestamp) {
		if (ActionStartup.class.isInstance(action)) {
			if (inSession) {
				Debug.println("WARNING in TimeComponent: ActionStartup encountered while already in a session", Debug.verboseLevel);
			} else {
				inSession = true;
				sessionStartTimeMs = timestamp.getTime();
				// Example: a tutorial starts at 1000 and shutdown at 5000 adds 4000. Startup at
				// 9000 reopens the interval, and a tutorial end at 10000 adds 1000. The time
				// between shutdown and startup is not counted.
				if ((programMode == ProgramMode.KC_TUTORIAL) || (programMode == ProgramMode.MON_TUTORIAL)) { // a tutorial mode may still be active when a new session starts
					tutorialStartTimeMs = timestamp.getTime();
					tutorialEndTimeMs = 0;
				}
			}
		} else if (ActionShutdown.class.isInstance(action)) {
			if (!inSession) {
				Debug.println("WARNING in TimeComponent: ActionShutdown encountered while not in a session", Debug.verboseLevel);
			} else {
				inSession = false;
				sessionEndTimeMs = timestamp.getTime();
				totalSystemTimeMs = totalSystemTimeMs + (sessionEndTimeMs - sessionStartTimeMs);
				sessionStartTimeMs = 0;
				sessionEndTimeMs= 0;
				if ((programMode == ProgramMode.KC_TUTORIAL) || (programMode == ProgramMode.MON_TUTORIAL)) { // might be in a tutorial at the time of shutdown
					tutorialEndTimeMs = timestamp.getTime();
					totalTutorialTimeMs = totalTutorialTimeMs + (tutorialEndTimeMs - tutorialStartTimeMs);
					tutorialStartTimeMs = 0;
					tutorialEndTimeMs = 0;
				}
			}
		} else if (ActionProgramModeSwitch.class.isInstance(action)) {
			ActionProgramModeSwitch modeSwitchAction = (ActionProgramModeSwitch) action;
			// Only the strings listed for the current mode change it; any other string, including
			// one for the other family, leaves the mode as it is. Both tutorial ends return to
			// NO_SUPPORT, not to the support mode.
			switch (programMode) {
				case NO_SUPPORT:
					if (modeSwitchAction.getNewProgramMode().equals("kc/support/start")) {
						programMode = ProgramMode.KC_SUPPORT;
					} else if (modeSwitchAction.getNewProgramMode().equals("mon/support/start")) {
						programMode = ProgramMode.MON_SUPPORT;
					}
					break;
				case KC_SUPPORT:
					if (modeSwitchAction.getNewProgramMode().equals("kc/support/end")) {
						programMode = ProgramMode.NO_SUPPORT;
					} else if (modeSwitchAction.getNewProgramMode().equals("kc/tutorial/start")) {
						tutorialStartTimeMs = timestamp.getTime();
						programMode = ProgramMode.KC_TUTORIAL;
					}
					break;
				case KC_TUTORIAL:
					if (modeSwitchAction.getNewProgramMode().equals("kc/tutorial/end")) {
						tutorialEndTimeMs = timestamp.getTime();
						// A start of 0 means a shutdown already closed the interval, as when a
						// tutorial end arrives before the next startup, so nothing is added.
						if (tutorialStartTimeMs != 0) {
							totalTutorialTimeMs = totalTutorialTimeMs + (tutorialEndTimeMs - tutorialStartTimeMs);
						}
						tutorialStartTimeMs = 0;
						tutorialEndTimeMs = 0;
						programMode = ProgramMode.NO_SUPPORT;
					}
					break;
				case MON_SUPPORT:
					if (modeSwitchAction.getNewProgramMode().equals("mon/support/end")) {
						programMode = ProgramMode.NO_SUPPORT;
					} else if (modeSwitchAction.getNewProgramMode().equals("mon/tutorial/start")) {
						tutorialStartTimeMs = timestamp.getTime();
						programMode = ProgramMode.MON_TUTORIAL;
					}
					break;
				case MON_TUTORIAL:
					if (modeSwitchAction.getNewProgramMode().equals("mon/tutorial/end")) {
						tutorialEndTimeMs = timestamp.getTime();
						if (tutorialStartTimeMs != 0) {
							totalTutorialTimeMs = totalTutorialTimeMs + (tutorialEndTimeMs - tutorialStartTimeMs);
						}
						tutorialStartTimeMs = 0;
						tutorialEndTimeMs = 0;
						programMode = ProgramMode.NO_SUPPORT;
					}
					break;
			}
		}
	}

	/**
	 * Time in a session or tutorial that is still open is not included in either total.
	 */
	public String[] getOutput() {
		List<String> values = Lists.newArrayList();
		values.add(userId);
		values.add(Long.toString(totalSystemTimeMs));
		values.add(Long.toString(totalTutorialTimeMs));
		return values.toArray(new String[0]);
	}

	public static String[] getHeader() {
		List<String> headerValues = Lists.newArrayList();
		headerValues.add("user id");
		headerValues.add("total system time (ms)");
		headerValues.add("total tutorial time (ms)");
		return headerValues.toArray(new String[0]);
	}
}
