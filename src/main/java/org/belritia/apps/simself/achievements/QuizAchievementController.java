/*
 * Grants one of three quiz-score trophy levels when a quiz result arrives on the event bus, but
 * only while this controller's section is the current one. Each subscriber pulls a fractional
 * score from its quiz event and hands it to quizTaken. quizTaken picks the level for the score's
 * band, swaps in an achievement with that level completed, publishes the change and saves it.
 */
package org.belritia.apps.simself.achievements;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.io.Resources;
import com.google.common.math.DoubleMath;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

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
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizUpdateProtocol;
import org.belritia.caile.modules.structural_map_quiz.protocols.StructureQuizUpdateProtocol;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PrefsService;

public class QuizAchievementController extends AbstractAchievementController {
  /**
   * Computed once in the constructor; when false, both handlers return at once, so quizzes taken
   * in other sections never touch this achievement.
   */
  private final boolean active;



  @Inject public QuizAchievementController(EventBusService bus, Activity activity,
      @UserAgent Agent userAgent, PrefsService prefs,
      @Named("section") String section,
      @Named("current section") String currentSection) {
    super(bus, activity, userAgent, prefs, section);
    // Compares against the section held by the inherited achievement, which is already set by the
    // time the super constructor returns.
    this.active = currentSection.equals(achievement.getSection());
  }

  /**
   * Level order matters: quizTaken indexes this list by position, so reordering these entries
   * changes which trophy each score band grants.
   */
  @Override protected AchievementData create(String section) {
    return new AchievementData(section, "quiz score", "In-quiz-itive",
        ImmutableList.of(
            new AchievementLevel("You got 100% on a quiz!",
                new ImageIcon(Resources.getResource(QuizAchievementController.class,
                    "trophy_gold.png")), false),
            new AchievementLevel("You got at least 60% on a quiz.",
                new ImageIcon(Resources.getResource(QuizAchievementController.class,
                    "trophy_silver.png")), false),
            new AchievementLevel("You got at least 30% on a quiz.",
                new ImageIcon(Resources.getResource(QuizAchievementController.class,
                    "trophy_bronze.png")), false)));
  }

  private static ImageIcon createIcon(Color paint) {
    BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    g.setPaint(paint);
    g.fillRect(0, 0, 16, 16);
    g.dispose();
    return new ImageIcon(image);
  }

  @Subscribe public void handleQuizTaken2(QuizUpdateProtocol.QuizAdministeredEvent event){
  	if (!active) {
      return;
  	}
  	// Takes the score of the last quiz in the event's list; Iterables.getLast throws
  	// NoSuchElementException if that list is empty.
  	double score = Iterables.getLast(event.getNewQuizList()).getScore();
  	quizTaken(score);
  }
  
  @Subscribe public void handleQuizTaken(StructureQuizUpdateProtocol.QuizTakenEvent event) {
    if (!active) {
      return;
    }
    double score = event.quiz.getPercentQuestionsCorrect();
    quizTaken(score);
  }
  
  private void quizTaken(double score){
    int completedLevel = -1;
    // Only the highest matching band is checked, with no fallback to a lower level. A score of
    // 0.75 sets level 1 if it is not yet achieved, but a repeat perfect score with level 0 already
    // achieved leaves -1. The 0.001 tolerance lets 0.9995 count as perfect, and anything below 0.3
    // matches no branch.
    if (DoubleMath.fuzzyEquals(score, 1, 0.001)) {
      if (!achievement.getLevels().get(0).isAchieved()) {
        completedLevel = 0;
      }
    } else if (score >= 0.6) {
      if (!achievement.getLevels().get(1).isAchieved()) {
        completedLevel = 1;
      }
    } else if (score >= 0.3) {
      if (!achievement.getLevels().get(2).isAchieved()) {
        completedLevel = 2;
      }
    }

    // Nothing is published or saved unless a new level was earned; the field is replaced first so
    // the event carries the updated data.
    if (completedLevel != -1) {
      this.achievement = achievement.withCompletedLevel(completedLevel);
      bus.publish(new AchievementUpdateProtocol.AchievementChangedEvent(activity, userAgent, section, achievement));
      saveAchievement();
    }
  }
}
