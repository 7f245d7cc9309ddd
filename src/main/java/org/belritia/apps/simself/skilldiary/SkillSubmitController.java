/*
 * Submits the skill diary survey whenever the user leaves its tab. It tracks the current activity,
 * starting from position 0 of the default AppContext. On each TabSwitchedEvent it publishes a
 * SubmitSurveyEvent if the tab being left is this controller's own activity, then records the new
 * tab. Lifecycle hooks do nothing except signal readiness to exit straight away.
 */
package org.belritia.apps.simself.skilldiary;

import javax.inject.Inject;

import org.belritia.apps.simself.models.AppContext;
import org.belritia.apps.simself.protocols.SimUpdateProtocol;
import org.belritia.caile.AbstractActivityController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.survey.protocols.SurveyCommandProtocol;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;

public class SkillSubmitController extends AbstractActivityController {
    private Activity currentActivity;

    @Inject
    public SkillSubmitController(EventBusService bus,
                                          Activity activity,
                                          @UserAgent Agent actor,
                                          AppContext defaultContext) {
        super(bus, activity, actor);
        // Assumes the tab shown first is the one at index 0.
        currentActivity = defaultContext.getActivity(0);
    }

    @Override
    protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {
    }

    @Override
    protected boolean canExit() {
        return true;
    }

    @Override
    protected void willExit(AppLifeCycleProtocol.AppWillExitEvent event) {
        // Signals readiness at once instead of waiting on anything.
        notifyReadyToExit();
    }

    @Override
    protected void activityControllerStartUp() throws Exception {
    }

    @Override
    protected void activityControllerShutDown() throws Exception {
    }

    @Subscribe
    public void handleActivitySwitch(SimUpdateProtocol.TabSwitchedEvent event) {
        //if we are leaving the SkillDiaryActivity
        if(currentActivity.equals(activity)){
            //publish event to submit the diary entry.
            bus.publish(new SurveyCommandProtocol.SubmitSurveyEvent(activity, event.getActor()));
        }
        // Updated after the check, so the check sees the tab being left. Leaving the diary for the
        // notebook submits; switching from the notebook back to the diary does not.
        currentActivity = event.getNewActivity();
    }
}
