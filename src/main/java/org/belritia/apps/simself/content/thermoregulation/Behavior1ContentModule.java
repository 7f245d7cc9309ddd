/*
 * Builds in code a small expert causal map for the first thermoregulation behavior: four entities
 * joined in one chain, from cold temperatures to heat loss to body temperature to cold detection.
 * configure() publishes that map under the annotation passed to the constructor, while the
 * unannotated binding that getExpertMap fills stays private to this module. As a singleton, the
 * map is built once per injector.
 */
package org.belritia.apps.simself.content.thermoregulation;

import com.google.common.collect.ImmutableList;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.lang.annotation.Annotation;
import java.util.List;

import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;

public class Behavior1ContentModule extends PrivateModule {
  private final Annotation behaviorMap;

  public Behavior1ContentModule(Annotation behaviorMap) {
    this.behaviorMap = behaviorMap;
  }

  @Override
  protected void configure() {
    bind(CausalMap.class).annotatedWith(behaviorMap).to(CausalMap.class);
    expose(CausalMap.class).annotatedWith(behaviorMap);
  }

  /**
   * Each entity is built from a name and two numbers, then tagged plural or singular; the links
   * below reuse these same Entity instances, so links and entities must come from the same call.
   */
  @Provides @Singleton public CausalMap getExpertMap() {
    CausalMap.Builder builder = CausalMap.builder();
    Entity cold_temps = Entity.builder("cold temperatures", 90.0, 35.0).setPlurality(Entity.Plurality.PLURAL).build();
    Entity heat_loss = Entity.builder("heat loss", 360.0, 35.0).setPlurality(Entity.Plurality.SINGULAR).build();
    Entity body_temp = Entity.builder("body temperature", 645.0, 35.0).setPlurality(Entity.Plurality.SINGULAR).build();
    Entity cold_detection = Entity.builder("cold detection", 645.0, 250.0).setPlurality(Entity.Plurality.SINGULAR)
        .build();
    builder.addEntity(cold_temps);
    builder.addEntity(heat_loss);
    builder.addEntity(body_temp);
    builder.addEntity(cold_detection);


    // Each link takes a source, a target, a label, a sign and two ints. Some ints are computed,
    // e.g. 8 * 30 = 240, 16 * 30 = 480, and (int)(21.5 * 30) = 645 exactly, because 645.0 has no
    // fraction for the cast to drop. All three links are marked CORRECT.
    List<CausalLink> partOfLinks = ImmutableList.of(
        CausalLink.builder(cold_temps, heat_loss, "increase", CausalLink.Sign.INCREASE, 8 * 30, 35)
            .setLinkConfidence(LinkConfidence.CORRECT).build(),
        CausalLink.builder(heat_loss, body_temp, "lowers", CausalLink.Sign.DECREASE, 16 * 30, 35)
            .setLinkConfidence(LinkConfidence.CORRECT).build(),
        CausalLink.builder(body_temp, cold_detection, "lowers", CausalLink.Sign.DECREASE, (int)(21.5 * 30), 140)
            .setLinkConfidence(LinkConfidence.CORRECT).build()
        );

    for (CausalLink link : partOfLinks) {
      builder.addCausalLink(link);
    }

    return builder.build();
  }
}
