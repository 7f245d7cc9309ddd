/*
 * Provides the base for a controller that owns one achievement and stores its progress in prefs as
 * XML. The constructor builds the default achievement through create and derives the prefs key
 * from the section and achievement id. Startup reads any stored copy and keeps only its highest
 * completed index. appStarted publishes the result on the bus. Subclasses persist changes by
 * calling saveAchievement, and shutdown releases the prefs service.
 */
package org.belritia.caile.modules.achievements.controllers;

import com.google.common.base.Strings;

import java.io.StringReader;
import java.io.StringWriter;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.xml.stream.XMLStreamException;

import org.belritia.caile.AbstractActivityController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.modules.achievements.models.AchievementData;
import org.belritia.caile.modules.achievements.protocols.AchievementUpdateProtocol;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PrefsService;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public abstract class AbstractAchievementController extends AbstractActivityController {
  protected final PrefsService prefs;
  protected AchievementData achievement;
  protected final String section;
  protected final String key;
  public AbstractAchievementController(EventBusService bus, Activity activity, @UserAgent Agent userAgent, PrefsService prefs, String section) {
    super(bus, activity, userAgent);
    this.prefs = prefs;
    this.section = section;
    // create runs inside the superclass constructor, before subclass fields are assigned, so an
    // implementation can rely only on its section argument.
    this.achievement = create(section);
    // withCompletedLevel keeps the id, so this key stays valid after the achievement is replaced.
    this.key = super.makeStoreKey(section, achievement.getId());
  }
  
  protected abstract AchievementData create(String section);
  
  public final AchievementData getAchievement() {
    return achievement;
  }

  public final String getSection() {
    return section;
  }
  
  @OverridingMethodsMustInvokeSuper
  @Override protected void activityControllerStartUp() throws Exception {
    // Paired with release in activityControllerShutDown; overriding methods must call super to
    // keep the pair.
    prefs.retain();
    String str = prefs.getPref(key); 
    // A missing or empty pref leaves the defaults from create untouched.
    if (!Strings.isNullOrEmpty(str)) {
      XmlReader in = new XmlReader(new StringReader(str), "root");
      AchievementData temp = AchievementData.VALUE_READER.readXml(in);
      in.close();
      
      // Only progress is restored; names, descriptions and icons come from create. For example,
      // stored index 2 becomes withCompletedLevel(2), while a stored -1 means nothing was
      // achieved.
      if (temp.getHighestIndexAchieved() != -1) {
        achievement = achievement.withCompletedLevel(temp.getHighestIndexAchieved());
      }
    }
  }
  
  @OverridingMethodsMustInvokeSuper
  @Override protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {
    bus.publish(new AchievementUpdateProtocol.AchievementLoadedEvent(activity, userAgent, section, achievement));
  }
  
  /**
   * Writes under the same "root" element that startup reads. Checked XML errors are rethrown
   * unchecked.
   */
  protected final void saveAchievement() {
    try {
      StringWriter str = new StringWriter();
      XmlWriter out = new XmlWriter(str, "root");
      AchievementData.VALUE_WRITER.writeXml(out, achievement);
      out.close();
      
      prefs.setPref(key, str.toString());
    } catch (XMLStreamException e) {
      throw new RuntimeException(e);
    }
  }
  
  
  @OverridingMethodsMustInvokeSuper
  @Override protected void activityControllerShutDown() throws Exception {
    prefs.release();
  }

  @Override protected final boolean canExit() {
    return true;
  }

  /**
   * Signals readiness at once; nothing is saved here, so progress persists only through earlier
   * saveAchievement calls.
   */
  @Override protected final void willExit(AppLifeCycleProtocol.AppWillExitEvent e) {
    super.notifyReadyToExit();
  }
}
