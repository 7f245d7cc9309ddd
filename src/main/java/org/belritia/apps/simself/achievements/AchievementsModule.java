/*
 * Sets up achievement controllers for a list of sections. For each section, a private child module
 * binds the three controllers under the section's name and exposes them. The public side adds each
 * controller to the Controller and AbstractAchievementController sets and installs the ordered
 * achievement collections. The last section given becomes the current section, so controllers of
 * earlier sections are built but stay inactive.
 */
package org.belritia.apps.simself.achievements;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.name.Names;

import java.lang.annotation.Annotation;

import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.Activity;
import org.belritia.caile.Controller;
import org.belritia.caile.modules.achievements.controllers.AbstractAchievementController;

public class AchievementsModule extends AbstractPluginModule {

  private final Activity activity;
  
  private final ImmutableList<String> sections;
  
  public AchievementsModule(Activity activity, Annotation moduleAnnotation, String... sections) {
    super(moduleAnnotation);
    this.activity = activity;
    // Order matters, because the last entry is the current section; at least one section is
    // required, since Iterables.getLast throws on an empty list.
    this.sections = ImmutableList.copyOf(sections);
  }
  
  @Override
  protected void configurePrivate() {
    
    bind(Activity.class).toInstance(activity);
    // This binding and the Activity are inherited by every SectionModule installed below, while
    // each of those binds its own "section" constant.
    bindConstant().annotatedWith(Names.named("current section")).to(Iterables.getLast(sections));
        
    for (String section : sections) {
      install(new SectionModule(section));
      // getKeys rebuilds equal keys, so these expose calls re-export exactly what the
      // SectionModule exposed to this private environment.
      for (Key<?> key : SectionModule.getKeys(section)) {
        expose(key);
      }
    }
  }
  
  @Override
  protected void configurePublic() {
    
    install(new AchievementsOrderModule(moduleAnnotation));
    
    for (String section : sections) {
      for (Key<? extends AbstractAchievementController> key : SectionModule.getKeys(section)) {
        // Each named controller joins both sets, so it is run as a controller and also gathered by
        // AchievementsOrderModule.
        addSetBinding(Controller.class).to(key);
        addSetBinding(AbstractAchievementController.class).to(key);
      }
    }
  }
  
  private static class SectionModule extends PrivateModule {
    
    private final String section;
    
    public SectionModule(String section) {
      this.section = section;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected void configure() {
      bindConstant().annotatedWith(Names.named("section")).to(section);
      
      for (Key<? extends AbstractAchievementController> key : getKeys(section)) {
        Key<AbstractAchievementController> typedKey = (Key<AbstractAchievementController>) key;
        // The cast only widens the generic type so bind accepts it; the key and its target still
        // name the same concrete controller class.
        bind(typedKey).to(typedKey.getTypeLiteral());
        expose(key);
      }
    }
    
    /**
     * Naming by section keeps the keys of different sections distinct, giving three controller
     * keys per section.
     */
    public static ImmutableList<Key<? extends AbstractAchievementController>> getKeys(String section) {
      return ImmutableList.of(
          Key.get(QuizAchievementController.class, Names.named(section)),
          Key.get(AchievementPlannerController.class, Names.named(section)),
          Key.get(AchievementSkillsController.class, Names.named(section))
      );
    }
  }
}
