/*
 * Supplies gender, display name and default avatar image for two agents, the mentor and the user,
 * and throws for any other agent. Mentor values are fixed, while the user's name and gender come
 * from preferences. loadData rereads them before every query and on each app-launch request, so
 * preference changes are picked up. startUp retains the prefs and bus services and then
 * subscribes, and shutDown undoes these steps in reverse before the parent shuts down.
 */
package org.belritia.apps.simself.services;

import com.google.inject.Inject;

import java.awt.Image;
import java.util.Locale;

import org.joda.time.DateTime;
import org.belritia.apps.simself.SimModule;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.conversation.services.AgentAvatarService;
import org.belritia.caile.conversation.services.DefaultAgentAvatarService;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.protocols.LauncherProtocol;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PrefsService;
import org.belritia.util.ClassPathResourceLoader;

public class SimSelfAgentAvatarService extends DefaultAgentAvatarService {
    private final Agent mentorAgent;
    private final Agent userAgent;
    private String userName;
    private AgentAvatarService.Gender userGender;
    private final PrefsService prefs;

    private final EventBusService bus;

    @Inject
    public SimSelfAgentAvatarService(PrefsService prefs,
                                     EventBusService bus,
                                     @SimModule.MentorAgent Agent mentorAgent,
                                     @UserAgent Agent userAgent) {
        super(new ClassPathResourceLoader(SimSelfAgentAvatarService.class));
        this.mentorAgent = mentorAgent;
        this.userAgent = userAgent;
        this.prefs = prefs;
        this.bus = bus;
    }

    @Override
    protected void startUp() throws Exception {
        super.startUp();
        // Both services are retained before subscribing, so the bus is held for as long as this
        // service listens.
        prefs.retain();
        bus.retain();
        bus.subscribe(this);
    }

    @Override
    protected void shutDown() throws Exception {
        // Unsubscribe comes before release so no event arrives after the bus is let go.
        bus.unsubscribe(this);
        bus.release();
        prefs.release();
        super.shutDown();
    }


    @Subscribe
    public void handleAppLaunch(LauncherProtocol.AppLaunchRequested event) {
        loadData();
    }

    @Override
    public AgentAvatarService.Gender getGender(Agent agent) {
        loadData();
        if (agent.equals(mentorAgent)) {
            return AgentAvatarService.Gender.MALE;
        } else if (agent.equals(userAgent)) {
            // FEMALE when no gender preference is set.
            return userGender;
        } else {
            throw new RuntimeException("SimSelfAgentAvatarService.getGender called with unknown agent: " + agent.getRole());
        }
    }

    @Override
    public String getDisplayName(Agent agent) {
        loadData();
        if (agent.equals(mentorAgent)) {
            return "Mr. Davis";
        } else if (agent.equals(userAgent)) {
            return userName;
        } else {
            throw new RuntimeException("SimSelfAgentAvatarService.getDisplayName Agent not recognized: " + agent.getRole());
        }
    }

    @Override
    public Image getDefaultAvatarImage(Agent agent, int size) {
        loadData();
        // Only the mentor has a default image; the user agent falls through to the exception too.
        if (agent.equals(mentorAgent)) {
            return getMentorAgentAvatarImage(size);
        } else {
            throw new RuntimeException("SimSelfAgentAvatarService.getDefaultAvatarImage Agent not recognized: " + agent.getRole());
        }
    }

    private Image getMentorAgentAvatarImage(int size) {
        try {
            // The image is chosen by today's weekday name in lower case, as rendered in
            // English.
            return getAgentImage(mentorAgent, new DateTime().dayOfWeek().getAsText(Locale.ENGLISH).toLowerCase(Locale.ENGLISH), size);
        } catch (Exception e) {
            // Any failure while looking up the image surfaces as this RuntimeException.
            throw new RuntimeException("Unable to load Mentor Avatar Image");
        }
    }

    private void loadData() {

        userName = prefs.getPref("user-name");
        if (userName == null) {
            // Falls back to the name "User" when the preference is unset.
            userName = "User";
        }

        String tmp = prefs.getPref("user-gender");
        if (tmp == null) {
            userGender = AgentAvatarService.Gender.FEMALE;
        } else {
            // valueOf needs the exact constant name, such as "MALE"; any other stored string
            // throws IllegalArgumentException.
            userGender = AgentAvatarService.Gender.valueOf(tmp);
        }
    }
}
