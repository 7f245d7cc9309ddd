/*
 * Awards the skill diary achievement of one section for survey submissions: bronze after one,
 * silver after two and gold after three. The submission count is restored from prefs at startup
 * and written back only when a level is awarded. Submissions are ignored unless this controller's
 * section is the current one.
 */
package org.belritia.apps.simself.achievements;

import com.google.common.collect.ImmutableList;
import com.google.common.io.Resources;

import javax.inject.Inject;
import javax.inject.Named;
import javax.swing.ImageIcon;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.achievements.controllers.AbstractAchievementController;
import org.belritia.caile.modules.achievements.models.AchievementData;
import org.belritia.caile.modules.achievements.models.AchievementLevel;
import org.belritia.caile.modules.achievements.protocols.AchievementUpdateProtocol;
import org.belritia.caile.modules.survey.protocols.SurveyUpdateProtocol;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PrefsService;

public class AchievementSkillsController extends AbstractAchievementController {
 
  private final boolean active;
  private final String levelKey;

  @Inject
  public AchievementSkillsController(EventBusService bus, Activity activity,
      @UserAgent Agent userAgent, PrefsService prefs,
      @Named("section") String section, @Named("current section") String currentSection) {
    super(bus, activity, userAgent, prefs, section);
    // Compares against the section recorded in the achievement data, and not against the
    // constructor argument directly.
    this.active = currentSection.equals(this.achievement.getSection());
    this.levelKey = makeStoreKey(section, achievement.getId(), "number submissions");
  }

  @Override
  protected AchievementData create(String section) {
    return new AchievementData(section, "skill diary", "Dear Diary", ImmutableList.of(
        new AchievementLevel("You recorded your skills 3 times in your diary!",
            new ImageIcon(Resources.getResource(AchievementSkillsController.class, "trophy_gold.png")), false),
        new AchievementLevel("You recorded your skills 2 times in your diary.",
            new ImageIcon(Resources.getResource(AchievementSkillsController.class, "trophy_silver.png")), false),
        new AchievementLevel("You recorded your skills 1 time in your diary.",
            new ImageIcon(Resources.getResource(AchievementSkillsController.class, "trophy_bronze.png")), false)
    ));
  }
  
  @Override
  protected void activityControllerStartUp() throws Exception {
  	super.activityControllerStartUp();
  	
  	// A stored value that is not an integer makes Integer.parseInt throw NumberFormatException at
  	// startup.
  	String storedSubmissions = prefs.getPref(levelKey);
  	if (storedSubmissions != null) {
  		this.numberSubmissions = Integer.parseInt(storedSubmissions);
  	}
  }
  
  private int numberSubmissions = 0;
  
  @Subscribe
  public void handleSkillValueChanged(SurveyUpdateProtocol.SurveySubmittedEvent event) {
    if (!active) return;

    this.numberSubmissions++;
    
    // Trace: the first submission gives index 2 (bronze), the second index 1 (silver) and the
    // third index 0 (gold). A fourth falls into the >= 2 branch and awards silver only if that
    // level is still unachieved.
    int completedLevel = -1;
    if (this.numberSubmissions == 3) {
      if (!this.achievement.getLevels().get(0).isAchieved()) {
        completedLevel = 0;
      }
    } else if (this.numberSubmissions >= 2) {
      if (!this.achievement.getLevels().get(1).isAchieved()) {
        completedLevel = 1;
      }
    } else if (this.numberSubmissions >= 1) {
      if (!this.achievement.getLevels().get(2).isAchieved()) {
        completedLevel = 2;
      }
    }
    
    if (completedLevel != -1) {
      this.achievement = this.achievement.withCompletedLevel(completedLevel);
      bus.publish(new AchievementUpdateProtocol.AchievementChangedEvent(this.activity, this.userAgent, this.section, this.achievement));
      saveAchievement();
      
      // The count is persisted only alongside an award, so submissions that award nothing are not
      // saved.
      prefs.setPref(levelKey, String.valueOf(this.numberSubmissions));
    }
  }
}
