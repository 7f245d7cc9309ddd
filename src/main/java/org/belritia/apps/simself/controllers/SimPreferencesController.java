/*
 * Shows a preferences window for the user's name and gender, seeded from stored preferences.
 * Start-up builds and shows the view on the Swing event thread. The view calls back
 * preferencesSelected, which saves both values and calls stopAsync; shut-down then hides and
 * destroys the view on that same thread.
 */
package org.belritia.apps.simself.controllers;

import com.google.inject.Inject;

import java.util.logging.Logger;

import org.belritia.apps.simself.views.SimPreferencesView;
import org.belritia.caile.AbstractPrefsController;
import org.belritia.caile.conversation.services.AgentAvatarService;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PrefsService;
import org.belritia.util.Swing;

public class SimPreferencesController extends AbstractPrefsController implements SimPreferencesView.Delegate {

    @Inject Logger logger;

    public static final String USER_NAME_KEY = "user-name";
    public static final String USER_GENDER_KEY = "user-gender";

    /**
     * The view is built during field initialization with this controller as its delegate, so it
     * exists before any start-up code runs.
     */
    private final SimPreferencesView view = new SimPreferencesView(this);

    @Inject
    public SimPreferencesController(EventBusService bus, PrefsService prefs) {
        super(bus, prefs);
    }

    @Override
    protected void controllerStartUp() throws Exception {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                // A missing name falls back to "User" and a missing gender to FEMALE.
                String userName = prefs.getPref(USER_NAME_KEY);
                if (userName == null) {
                    userName = "User";
                }
                String tmp = prefs.getPref(USER_GENDER_KEY);
                AgentAvatarService.Gender userGender;
                if (tmp == null) {
                    userGender = AgentAvatarService.Gender.FEMALE;
                }
                else {
                    // The stored text must exactly match a Gender constant name; any other text
                    // makes valueOf throw IllegalArgumentException.
                    userGender = AgentAvatarService.Gender.valueOf(tmp);
                }
                view.initComponents(userName, userGender);
                view.show();
            }
        });
        logger.info(prefs.toString());
    }

    @Override
    protected void controllerShutDown() throws Exception {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                view.hide();
                view.destroy();
            }
        });
        logger.info("prefs controller shutdown");
    }

    /**
     * Saving the gender with name() is what lets valueOf at the next start-up restore the same
     * constant.
     */
    @Override
    public void preferencesSelected(String userName, AgentAvatarService.Gender userGender) {
        prefs.setPref(USER_NAME_KEY, userName);
        prefs.setPref(USER_GENDER_KEY, userGender.name());
        stopAsync();
    }
}
