/*
 * Awards the planner achievement of one section. Bronze, silver and gold are given at one, two and
 * three planner steps finished after the user has really visited what each step lists. Tab
 * switches and resource library navigation build up records of viewed activities and pages. A
 * step-finished event checks every activity of the last step in the history against those records.
 * The step count is restored from prefs at startup and written back when a level is awarded. Each
 * handler does nothing unless this controller's section is the current one.
 */
package org.belritia.apps.simself.achievements;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.io.Resources;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.swing.ImageIcon;

import org.belritia.apps.simself.protocols.SimUpdateProtocol;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.achievements.controllers.AbstractAchievementController;
import org.belritia.caile.modules.achievements.models.AchievementData;
import org.belritia.caile.modules.achievements.models.AchievementLevel;
import org.belritia.caile.modules.achievements.protocols.AchievementUpdateProtocol;
import org.belritia.caile.modules.flowline.models.Content;
import org.belritia.caile.modules.flowline.models.FLActivity;
import org.belritia.caile.modules.flowline.models.ReadingActivity;
import org.belritia.caile.modules.flowline.models.Step;
import org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol;
import org.belritia.caile.modules.resourcelibrary.models.NavItem;
import org.belritia.caile.modules.resourcelibrary.models.Page;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryUpdateProtocol;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PrefsService;

public class AchievementPlannerController extends AbstractAchievementController {

  /**
   * True only when this controller's section is the current section; each handler returns early
   * otherwise, so controllers for other sections stay idle.
   */
  private final boolean active;
  private final String stepKey;

  @Inject
  public AchievementPlannerController(EventBusService bus, Activity activity,
      @UserAgent Agent userAgent, PrefsService prefs,
      @Named("section") String section, @Named("current section") String currentSection) {
    super(bus, activity, userAgent, prefs, section);
    this.active = currentSection.equals(section);
    this.stepKey = makeStoreKey(section, achievement.getId(), "number completed steps");
  }

  @Override
  protected AchievementData create(String section) {
    // The list order is relied on by index: 0 is gold (three steps), 1 is silver (two) and 2 is
    // bronze (one).
    return new AchievementData(section, "master planner", "Master Planner", ImmutableList.of(
        new AchievementLevel("You completed 3 steps in your planner!",
            new ImageIcon(Resources.getResource(AchievementPlannerController.class, "trophy_gold.png")), false),
        new AchievementLevel("You completed 2 steps in your planner.",
            new ImageIcon(Resources.getResource(AchievementPlannerController.class, "trophy_silver.png")), false),
        new AchievementLevel("You completed 1 step in your planner.",
            new ImageIcon(Resources.getResource(AchievementPlannerController.class, "trophy_bronze.png")), false)
    ));
  }
  
  @Override
  protected void activityControllerStartUp() throws Exception {
  	super.activityControllerStartUp();
  	
  	// Restores the count so progress survives a restart; a stored value that is not an integer
  	// makes Integer.parseInt throw NumberFormatException.
  	String storedSteps = prefs.getPref(stepKey);
  	if (storedSteps != null) {
  		this.numberCompletedSteps = Integer.parseInt(storedSteps);
  	}
  }
  
  @Subscribe
  public void handleLoadedEvent(FlowLineUpdateProtocol.FlowLineLoadedEvent event) {
  	if (!active) return;
  }
  
  /**
   * Evidence gathered since the last step that counted; it is cleared after each counted step, so
   * every step must be earned with fresh visits.
   */
  private final Set<Activity> viewedActivities = Sets.newHashSet();
  private final SetMultimap<Activity, String> viewedPages = HashMultimap.create();
  private int numberCompletedSteps = 0;
  
  @Subscribe
  public void handleStepFinished(FlowLineUpdateProtocol.StepFinishedEvent event) {
    if (!active) return;
    
    // Steps without activities don't count toward the achievement.
    Step finishedStep = Iterables.getLast(event.history);
    if (finishedStep.getActivities().isEmpty()) return;
    
    boolean completed = true;
    // The label lets a break inside the inner content loop leave the outer loop as well.
    LOOP:
    for (FLActivity activity : finishedStep.getActivities()) {
    	
    	// A reading activity needs every one of its content ids viewed within that same library,
    	// and a reading with no content never counts. Any other activity needs only a tab switch
    	// to it.
    	if (activity instanceof ReadingActivity) {
        ReadingActivity read = (ReadingActivity) activity;
        if (read.getContent().isEmpty()) {
        	completed = false;
        	break LOOP;
        }
        
        for (Content content : read.getContent()) {
          if (!viewedPages.containsEntry(read.getActivity(), content.getId())) {
            completed = false;
            break LOOP;
          }
        }
      } else {
      	if (!viewedActivities.contains(activity.getActivity())) {
      		completed = false;
      		break LOOP;
      	}
      }
    }
    if (!completed) return;
    
  	// The evidence is cleared only when a step counts; when the check fails, the visits gathered
  	// so far are kept for the next finish.
  	viewedActivities.clear();
  	viewedPages.clear();

  	numberCompletedSteps++;
  	
  	// Trace: the first counted step gives a count of 1 and index 2 (bronze); the second gives
  	// index 1; the third gives index 0. A fourth reaches the >= 3 branch, but gold is already
  	// achieved, so nothing is awarded and the stored count is not rewritten.
  	int completedLevel = -1;
  	if (numberCompletedSteps >= 3) {
  	  if (!achievement.getLevels().get(0).isAchieved()) {
  	    completedLevel = 0;
  	  }
  	} else if (numberCompletedSteps == 2) {
  	  if (!achievement.getLevels().get(1).isAchieved()) {
  	    completedLevel = 1;
  	  }
  	} else if (numberCompletedSteps == 1) {
  	  if (!achievement.getLevels().get(2).isAchieved()) {
  	    completedLevel = 2;
  	  }
  	}
  	
  	if (completedLevel != -1) {
  	  // withCompletedLevel yields the achievement that replaces the field; the change is published
  	  // on the bus before it is saved.
  	  this.achievement = this.achievement.withCompletedLevel(completedLevel);
  	  bus.publish(new AchievementUpdateProtocol.AchievementChangedEvent(this.activity, this.userAgent, this.section, this.achievement));
  	  saveAchievement();
  	  
  	  prefs.setPref(stepKey, String.valueOf(numberCompletedSteps));
  	}
  }
  
  @Subscribe
  public void handleActivitySwitch(SimUpdateProtocol.TabSwitchedEvent event) {
    if (!active) return;
    viewedActivities.add(event.getNewActivity());
  }
  
  @Subscribe
  public void handleResourcePage(ResourceLibraryUpdateProtocol.NavigationHistoryUpdatedEvent event) {
    if (!active) return;
    // The entry at the current position is recorded. Search hits carry their page inside
    // searchHit. Pages are grouped by library activity, so the same page id viewed in two
    // libraries counts separately.
    NavItem item = event.getHistory().get(event.getPosition());
    Page page = item.isSearchHit() ? item.searchHit.getPage() : item.page;
    viewedPages.put(event.getActivity(), page.getId());
  }
}
