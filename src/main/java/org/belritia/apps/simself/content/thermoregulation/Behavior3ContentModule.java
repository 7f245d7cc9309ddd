/*
 * Provides the expert and seed causal maps for the third thermoregulation behavior, built in code
 * in the same way as the second behavior's maps. The expert map has ten entities and eleven links:
 * the cold-response loop through blood flow to skin, plus a second branch running from the
 * hypothalamus response through skeletal muscle contractions, friction in the body and heat in the
 * body back to body temperature. The seed map is the seven-entity, seven-link map that serves as
 * the second behavior's expert map. configure() exposes the expert map under one caller-supplied
 * annotation and the "seed"-named map under the other, keeping the unannotated and named bindings
 * private.
 */
package org.belritia.apps.simself.content.thermoregulation;

import com.google.common.collect.ImmutableList;
import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Names;

import java.lang.annotation.Annotation;
import java.util.List;

import javax.inject.Named;

import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;

public class Behavior3ContentModule extends PrivateModule {
  private final Annotation behaviorMap;
  /**
   * Annotation under which the seed map is exposed to the rest of the injector.
   */
  private final Annotation seedMap;

  public Behavior3ContentModule(Annotation behaviorMap, Annotation seedMap) {
    this.behaviorMap = behaviorMap;
    this.seedMap = seedMap;
  }

  @Override
  protected void configure() {
    bind(CausalMap.class).annotatedWith(behaviorMap).to(CausalMap.class);
    expose(CausalMap.class).annotatedWith(behaviorMap);
    // The seed annotation aliases the private key named "seed", so it resolves to getSeedCausalMap
    // and never to the expert map bound just above.
    bind(CausalMap.class).annotatedWith(seedMap).to(Key.get(CausalMap.class, Names.named("seed")));
    expose(CausalMap.class).annotatedWith(seedMap);
  }

  /**
   * Every entity has one outgoing link except the hypothalamus response, which has two, triggering
   * both blood vessel constriction and skeletal muscle contractions. Body temperature is therefore
   * reached from the hypothalamus response along two paths: through constriction, blood flow to
   * skin and heat loss, or through muscle contractions, friction and heat in the body.
   */
  @Provides @Singleton public CausalMap getExpertCausalMap() {
    CausalMap.Builder builder = CausalMap.builder();
    Entity cold_temps = Entity.builder("cold temperatures", 90.0, 35.0).setPlurality(Entity.Plurality.PLURAL).build();
    Entity heat_loss = Entity.builder("heat loss", 360.0, 35.0).setPlurality(Entity.Plurality.SINGULAR).build();
    Entity body_temp = Entity.builder("body temperature", 645.0, 35.0).setPlurality(Entity.Plurality.SINGULAR).build();
    Entity cold_detection = Entity.builder("cold detection", 645.0, 250.0).setPlurality(Entity.Plurality.SINGULAR)
        .build();
    Entity hypothalamus_response = Entity.builder("hypothalamus response", 435.0, 500.0)
        .setPlurality(Entity.Plurality.SINGULAR).build();
    Entity blood_vessel_constriction = Entity.builder("blood vessel constriction", 260.0, 325.0)
        .setPlurality(Entity.Plurality.SINGULAR).build();
    Entity blood_flow_to_skin = Entity.builder("blood flow to skin", 260.0, 185.0)
        .setPlurality(Entity.Plurality.SINGULAR).build();
    // The three entities of the muscle branch share the first number 480.0 and differ only in the
    // second: 330, 230 and 130.
    Entity skeletal_muscle_contractions = Entity.builder("skeletal muscle contractions", 480.0, 330.0)
        .setPlurality(Entity.Plurality.PLURAL).build();
    Entity friction_in_the_body = Entity.builder("friction in the body", 480.0, 230.0)
        .setPlurality(Entity.Plurality.SINGULAR).build();
    Entity heat_in_the_body = Entity.builder("heat in the body", 480.0, 130.0)
        .setPlurality(Entity.Plurality.SINGULAR).build();

    builder.addEntity(cold_temps);
    builder.addEntity(heat_loss);
    builder.addEntity(body_temp);
    builder.addEntity(cold_detection);
    builder.addEntity(hypothalamus_response);
    builder.addEntity(blood_vessel_constriction);
    builder.addEntity(blood_flow_to_skin);
    builder.addEntity(skeletal_muscle_contractions);
    builder.addEntity(friction_in_the_body);
    builder.addEntity(heat_in_the_body);

    // The first seven links repeat the second behavior's expert map, and the last four add the
    // muscle branch, whose final link raises body temperature. Every link is marked CORRECT.
    List<CausalLink> partOfLinks = ImmutableList.of(
        CausalLink.builder(cold_temps, heat_loss, "increase", CausalLink.Sign.INCREASE, 8 * 30, 35)
            .setLinkConfidence(LinkConfidence.CORRECT).build(),
        CausalLink.builder(heat_loss, body_temp, "lowers", CausalLink.Sign.DECREASE, 16 * 30, 35)
            .setLinkConfidence(LinkConfidence.CORRECT).build(),
        CausalLink.builder(body_temp, cold_detection, "lowers", CausalLink.Sign.DECREASE, (int)(21.5 * 30), 140)
            .setLinkConfidence(LinkConfidence.CORRECT).build(),
        CausalLink.builder(cold_detection, hypothalamus_response, "leads to a", CausalLink.Sign.INCREASE,
            (int)(21.5 * 30), 390).setLinkConfidence(LinkConfidence.CORRECT).build(),
        CausalLink.builder(hypothalamus_response, blood_vessel_constriction, "triggers", CausalLink.Sign.INCREASE,
            260, 390).setLinkConfidence(LinkConfidence.CORRECT).build(),
        CausalLink.builder(blood_vessel_constriction, blood_flow_to_skin, "limits", CausalLink.Sign.DECREASE, 260, 255)
            .setLinkConfidence(LinkConfidence.CORRECT).build(),
        CausalLink.builder(blood_flow_to_skin, heat_loss, "increase", CausalLink.Sign.INCREASE, 260, 110)
            .setLinkConfidence(LinkConfidence.CORRECT).build(),
        CausalLink.builder(hypothalamus_response, skeletal_muscle_contractions, "triggers", CausalLink.Sign.INCREASE,
            480, 390).setLinkConfidence(LinkConfidence.CORRECT).build(),
        CausalLink.builder(skeletal_muscle_contractions, friction_in_the_body, "create", CausalLink.Sign.INCREASE,
            480, 280).setLinkConfidence(LinkConfidence.CORRECT).build(),
        CausalLink.builder(friction_in_the_body, heat_in_the_body, "creates", CausalLink.Sign.INCREASE,
            480, 180).setLinkConfidence(LinkConfidence.CORRECT).build(),
        CausalLink.builder(heat_in_the_body, body_temp, "raises", CausalLink.Sign.INCREASE,
            480, 80).setLinkConfidence(LinkConfidence.CORRECT).build()
        );

    for (CausalLink link : partOfLinks) {
      builder.addCausalLink(link);
    }

    return builder.build();
  }

  /**
   * Builds the same seven entities and seven links as the second behavior's expert map. These are
   * new instances, so this seed and this module's expert map share no Entity objects even where
   * names and numbers match.
   */
  @Provides @Singleton @Named("seed") public CausalMap getSeedCausalMap(CausalMap map) {
    CausalMap.Builder builder = CausalMap.builder();

    Entity cold_temps = Entity.builder("cold temperatures", 90.0, 35.0).setPlurality(Entity.Plurality.PLURAL).build();
    Entity heat_loss = Entity.builder("heat loss", 360.0, 35.0).setPlurality(Entity.Plurality.SINGULAR).build();
    Entity body_temp = Entity.builder("body temperature", 645.0, 35.0).setPlurality(Entity.Plurality.SINGULAR).build();
    Entity cold_detection = Entity.builder("cold detection", 645.0, 250.0).setPlurality(Entity.Plurality.SINGULAR)
        .build();
    Entity hypothalamus_response = Entity.builder("hypothalamus response", 435.0, 500.0)
        .setPlurality(Entity.Plurality.SINGULAR).build();
    Entity blood_vessel_constriction = Entity.builder("blood vessel constriction", 260.0, 325.0)
        .setPlurality(Entity.Plurality.SINGULAR).build();
    Entity blood_flow_to_skin = Entity.builder("blood flow to skin", 260.0, 185.0)
        .setPlurality(Entity.Plurality.SINGULAR).build();

    // build a map of entities
    builder.addEntity(cold_temps);
    builder.addEntity(heat_loss);
    builder.addEntity(body_temp);
    builder.addEntity(cold_detection);
    builder.addEntity(hypothalamus_response);
    builder.addEntity(blood_vessel_constriction);
    builder.addEntity(blood_flow_to_skin);

    // Link order and values match the first seven links of getExpertCausalMap. An edit to one list
    // needs the same edit in the other, or the seed stops being a subset of the expert map.
    List<CausalLink> partOfLinks = ImmutableList.of(
        CausalLink.builder(cold_temps, heat_loss, "increase", CausalLink.Sign.INCREASE, 8 * 30, 35)
            .setLinkConfidence(LinkConfidence.CORRECT).build(),
        CausalLink.builder(heat_loss, body_temp, "lowers", CausalLink.Sign.DECREASE, 16 * 30, 35)
            .setLinkConfidence(LinkConfidence.CORRECT).build(),
        CausalLink.builder(body_temp, cold_detection, "lowers", CausalLink.Sign.DECREASE, (int)(21.5 * 30), 140)
            .setLinkConfidence(LinkConfidence.CORRECT).build(),
        CausalLink.builder(cold_detection, hypothalamus_response, "leads to a", CausalLink.Sign.INCREASE,
            (int)(21.5 * 30), 390).setLinkConfidence(LinkConfidence.CORRECT).build(),
        CausalLink.builder(hypothalamus_response, blood_vessel_constriction, "triggers", CausalLink.Sign.INCREASE, 260,
            390).setLinkConfidence(LinkConfidence.CORRECT).build(),
        CausalLink.builder(blood_vessel_constriction, blood_flow_to_skin, "limits", CausalLink.Sign.DECREASE, 260, 255)
            .setLinkConfidence(LinkConfidence.CORRECT).build(),
        CausalLink.builder(blood_flow_to_skin, heat_loss, "increase", CausalLink.Sign.INCREASE, 260, 110)
            .setLinkConfidence(LinkConfidence.CORRECT).build()
        );

    // Links are added only after all entities, the same order used by every provider in these
    // modules.
    for (CausalLink link : partOfLinks) {
      builder.addCausalLink(link);
    }

    return builder.build();
  }
}
