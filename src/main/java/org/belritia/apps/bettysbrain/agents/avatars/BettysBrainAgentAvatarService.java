/*
 * Supplies display names, genders and default avatar images for three agents: the teachable agent,
 * the mentor and the user. Each public getter first calls loadData, so preference values are
 * reread on every call and changes show up on the next request. An app-launch event also triggers
 * a reload. The teachable agent's image is built from its four stored parts when all of them are
 * set. Otherwise it falls back, like the mentor's image always does, to the base class's weekday
 * image.
 */
package org.belritia.apps.bettysbrain.agents.avatars;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.awt.Image;
import java.util.Locale;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.conversation.services.AgentAvatarService;
import org.belritia.caile.conversation.services.DefaultAgentAvatarService;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.protocols.LauncherProtocol;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PrefsService;
import org.belritia.util.ClassPathResourceLoader;

public class BettysBrainAgentAvatarService extends DefaultAgentAvatarService {
  private final Agent teachableAgent;
  private final Agent mentorAgent;
  private final Agent userAgent;
  private String userName;
  private AgentAvatarService.Gender userGender;
  private String teachableAgentName;
  private AgentAvatarService.Gender teachableAgentGender;
  
  /**
   * These stay null until loadData finds their preference. loadData only ever assigns them a value
   * and never clears them, so a part once read stays set for the life of the service.
   */
  private AvatarComponents.Eyes teachableAgentEyes = null;
  private AvatarComponents.Face teachableAgentFace = null;
  private AvatarComponents.Hair teachableAgentHair = null;
  private AvatarComponents.Shirt teachableAgentShirt = null;
  
  private final PrefsService prefs;
  private final EventBusService bus;
  
  @Inject
  public BettysBrainAgentAvatarService(PrefsService prefs, EventBusService bus, @AppModule.TeachableAgentAnnotation Agent teachableAgent, @Named("mentor_agent_service") Agent mentorAgent, @UserAgent Agent userAgent) {
    super(new ClassPathResourceLoader(BettysBrainAgentAvatarService.class));
    this.teachableAgent = teachableAgent;
    this.mentorAgent = mentorAgent;
    this.userAgent = userAgent;
    this.prefs = prefs;
    this.bus = bus;
  }
  
  /**
   * Holds prefs and the bus before subscribing, so event handlers run with both retained. shutDown
   * undoes the same steps in reverse order.
   */
  @Override
  protected void startUp() throws Exception {
    super.startUp();
    prefs.retain();
    bus.retain();
    bus.subscribe(this);
  }
  
  @Override
  protected void shutDown() throws Exception {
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
  public Gender getGender(Agent agent) {
    loadData();
    if(agent.equals(teachableAgent)) {
      return teachableAgentGender;
    } else if(agent.equals(mentorAgent)) {
      return Gender.MALE;
    } else if(agent.equals(userAgent)) {
      return userGender;
    } else {
      throw new RuntimeException("BettysBrainAgentAvatarService.getGender called with unknown agent: " + agent.getRole());
    }
  }
  
  @Override
  public String getDisplayName(Agent agent) {
    loadData();
    if(agent.equals(mentorAgent)) {
      return "Mr. Davis";
    } else if(agent.equals(teachableAgent)) {
      return teachableAgentName;
    } else if(agent.equals(userAgent)) {
      return userName;
    }
    throw new RuntimeException("BettysBrainAgentAvatarService.getDisplayName Agent not recognized: " + agent.getRole());
  }
  
  @Override
  public Image getDefaultAvatarImage(Agent agent, int size) {
    loadData();
    if(agent.equals(mentorAgent)) {
      return getMentorAgentAvatarImage(size);
    } else if(agent.equals(teachableAgent)) {
      return getTeachableAgentAvatarImage(size);
    }
    throw new RuntimeException("BettysBrainAgentAvatarService.getDefaultAvatarImage Agent not recognized: " + agent.getRole());
  }
  
  private Image getTeachableAgentAvatarImage(int size) {
    // If any one part is unset, this falls back to the base class's image keyed by the current
    // weekday, e.g. "monday". The key is always the English weekday name.
    if(teachableAgentEyes == null || teachableAgentFace == null || teachableAgentHair == null || teachableAgentShirt == null) {
      try {
        return super.getAgentImage(teachableAgent, new DateTime().dayOfWeek().getAsText(Locale.ENGLISH).toLowerCase(Locale.ENGLISH), size);
      } catch (Exception e) {
        // Any failure in the base class lookup is turned into this RuntimeException.
        throw new RuntimeException("BettysBrainAgentAvatarService.getTeachableAgentAvatarImage Could not load default Teachable Agent Image");
      }
    } else {
      // A negative height makes getScaledInstance keep the aspect ratio. For example, a 400x600
      // composite at size 100 scales to 100x150. The composite is rebuilt on every call.
      return AvatarComponents.loadAvatar(teachableAgentEyes, teachableAgentFace, teachableAgentHair, teachableAgentShirt).getScaledInstance(size, -1, Image.SCALE_DEFAULT);
    }
  }
  
  private Image getMentorAgentAvatarImage(int size) {
    try {
      return super.getAgentImage(mentorAgent, new DateTime().dayOfWeek().getAsText(Locale.ENGLISH).toLowerCase(Locale.ENGLISH), size);
    } catch(Exception e) {
      throw new RuntimeException("Unable to load Mentor Avatar Image");
    }
  }
  
  
  /**
   * Missing values fall back to "User", "Betty" and FEMALE. Stored values must be exact enum
   * constant names, such as "MALE" or "FACE_2_1", not the display names used by forName. Any other
   * string makes valueOf throw IllegalArgumentException.
   */
  private void loadData() {
    userName = prefs.getPref("user-name");
    if(userName == null) userName = "User";
    
    String tmp = prefs.getPref("user-gender");
    if(tmp == null) {
      userGender = Gender.FEMALE;
    } else {
      userGender = Gender.valueOf(tmp);
    }
      
    teachableAgentName = prefs.getPref("agent-name");
    if(teachableAgentName == null) teachableAgentName = "Betty";
    tmp = prefs.getPref("agent-gender");
    if(tmp == null) {
      teachableAgentGender = Gender.FEMALE;
    } else {
      teachableAgentGender = Gender.valueOf(tmp);
    }

    // Each part is read on its own. A single missing part leaves that field as it was, and while
    // any field is still null the weekday fallback image is used.
    tmp = prefs.getPref("agent-eyes");
    if(tmp != null) {
      teachableAgentEyes = AvatarComponents.Eyes.valueOf(tmp);
    }
    tmp = prefs.getPref("agent-face");
    if(tmp != null) {
      teachableAgentFace = AvatarComponents.Face.valueOf(tmp);
    }
    tmp = prefs.getPref("agent-hair");
    if(tmp != null) {
      teachableAgentHair = AvatarComponents.Hair.valueOf(tmp);
    }
    tmp = prefs.getPref("agent-shirt");
    if(tmp != null) {
      teachableAgentShirt = AvatarComponents.Shirt.valueOf(tmp);
    }
  }
  
}
