/*
 * Tracks one user's moves through a small state machine of support and tutorial modes and counts
 * each start and end transition. Actions are fed to processAction in order, and only an
 * ActionProgramModeSwitch whose new-mode string is a transition allowed from the current mode
 * changes state or a counter. getOutput then reports the user id and the eight counters in the
 * same column order as the static getHeader, so the two arrays have to be changed together when a
 * counter is added.
 */
package org.ellatec.app.module.mda;

import com.google.common.collect.Lists;

import java.util.List;

import org.ellatec.bettysbrain.util.action.Action;
import org.ellatec.bettysbrain.util.action.ActionProgramModeSwitch;

public class ProgramModeComponent {

	/**
	 * The labels are only what toString returns; the state machine in processAction compares the
	 * action's path-like strings, not these labels.
	 */
	public enum ProgramMode {
		NO_SUPPORT("NoSupport"), KC_SUPPORT("KCSupport"), KC_TUTORIAL("KCTutorial"), MON_SUPPORT(
				"MonSupport"), MON_TUTORIAL("MonTutorial");

		private final String text;

		private ProgramMode(final String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	private String userId;

	/**
	 * Starts at NO_SUPPORT. A tutorial mode can only be entered from its matching support mode,
	 * and a tutorial end goes straight back to NO_SUPPORT, not to the support mode.
	 */
	private ProgramMode programMode;

	private int numKcSupportStarts = 0;

	private int numKcSupportEnds = 0;

	private int numKcTutorialStarts = 0;

	private int numKcTutorialEnds = 0;

	private int numMonSupportStarts = 0;

	private int numMonSupportEnds = 0;

	private int numMonTutorialStarts = 0;

	private int numMonTutorialEnds = 0;

	public ProgramModeComponent(String userId) {
		this.userId = userId;
		programMode = ProgramMode.NO_SUPPORT;
	}

	public void processAction(Action action) {
		if (ActionProgramModeSwitch.class.isInstance(action)) {
			ActionProgramModeSwitch modeSwitchAction = (ActionProgramModeSwitch) action;
			// Example: kc/support/start, kc/tutorial/start, kc/tutorial/end gives KC support
			// starts 1, KC tutorial starts 1, KC tutorial ends 1 and KC support ends 0, and leaves
			// the mode at NO_SUPPORT. A string that is not valid for the current mode, such as
			// mon/support/start while in KC_SUPPORT, changes nothing.
			switch (programMode) {
			case NO_SUPPORT:
				// equals is called on the action's string, so the new-mode value must be non-null
				// for every switch action.
				if (modeSwitchAction.getNewProgramMode().equals(
						"kc/support/start")) {
					numKcSupportStarts++;
					programMode = ProgramMode.KC_SUPPORT;
				} else if (modeSwitchAction.getNewProgramMode().equals(
						"mon/support/start")) {
					numMonSupportStarts++;
					programMode = ProgramMode.MON_SUPPORT;
				}
				break;
			case KC_SUPPORT:
				if (modeSwitchAction.getNewProgramMode().equals(
						"kc/support/end")) {
					numKcSupportEnds++;
					programMode = ProgramMode.NO_SUPPORT;
				} else if (modeSwitchAction.getNewProgramMode().equals(
						"kc/tutorial/start")) {
					numKcTutorialStarts++;
					programMode = ProgramMode.KC_TUTORIAL;
				}
				break;
			case KC_TUTORIAL:
				if (modeSwitchAction.getNewProgramMode().equals(
						"kc/tutorial/end")) {
					numKcTutorialEnds++;
					programMode = ProgramMode.NO_SUPPORT;
				}
				break;
			case MON_SUPPORT:
				if (modeSwitchAction.getNewProgramMode().equals(
						"mon/support/end")) {
					numMonSupportEnds++;
					programMode = ProgramMode.NO_SUPPORT;
				} else if (modeSwitchAction.getNewProgramMode().equals(
						"mon/tutorial/start")) {
					numMonTutorialStarts++;
					programMode = ProgramMode.MON_TUTORIAL;
				}
				break;
			case MON_TUTORIAL:
				if (modeSwitchAction.getNewProgramMode().equals(
						"mon/tutorial/end")) {
					numMonTutorialEnds++;
					programMode = ProgramMode.NO_SUPPORT;
				}
				break;
			}
		}
	}

	/**
	 * The first column is the user id and the rest are counters, in the order getHeader names
	 * them.
	 */
	public String[] getOutput() {
		final List<String> values = Lists.newArrayList();
		values.add(userId);
		values.add(Integer.toString(numKcSupportStarts));
		values.add(Integer.toString(numKcSupportEnds));
		values.add(Integer.toString(numKcTutorialStarts));
		values.add(Integer.toString(numKcTutorialEnds));
		values.add(Integer.toString(numMonSupportStarts));
		values.add(Integer.toString(numMonSupportEnds));
		values.add(Integer.toString(numMonTutorialStarts));
		values.add(Integer.toString(numMonTutorialEnds));
		// Passing an empty array makes toArray allocate one of the right size.
		return values.toArray(new String[0]);
	}

	public static String[] getHeader() {
		final List<String> headerValues = Lists.newArrayList();
		headerValues.add("user id");
		headerValues.add("num KC Support Starts");
		headerValues.add("num KC Support Ends");
		headerValues.add("num KC Tutorial Starts");
		headerValues.add("num KC Tutorial Ends");
		headerValues.add("num Mon Support Starts");
		headerValues.add("num Mon Support Ends");
		headerValues.add("num Mon Tutorial Starts");
		headerValues.add("num Mon Tutorial Ends");
		return headerValues.toArray(new String[0]);
	}
}
