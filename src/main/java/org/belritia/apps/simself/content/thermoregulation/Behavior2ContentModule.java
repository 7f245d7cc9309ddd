/*
 * Provides two causal maps for the second thermoregulation behavior, both built in code: an expert
 * map and a smaller seed map. The expert map extends the four-entity chain from cold temperatures
 * to cold detection with the hypothalamus response, blood vessel constriction and blood flow to
 * skin, and its last link feeds back into heat loss, closing a loop. The seed map holds only the
 * first four entities and three links. configure() maps the caller's two annotations onto the
 * private unannotated and "seed"-named bindings, so outside code sees each map only under the
 * annotation it supplied.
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

public class Behavior2ContentModule extends PrivateModule {
  private final Annotation behaviorMap;
  /**
   * Annotation under which the seed map is exposed; it aliases the private key named "seed".
   */
  private final Annotation seedMap;

  public Behavior2ContentModule(Annotation behaviorMap, Annotation seedMap) {
    this.behaviorMap = behaviorMap;
    this.seedMap = seedMap;
  }

  @Override
  protected void configure() {
    bind(CausalMap.class).annotatedWith(behaviorMap).to(CausalMap.class);
    expose(CausalMap.class).annotatedWith(behaviorMap);
    // Linking to the named key rather than to plain CausalMap keeps the seed map apart from the
    // expert map; linking both annotations to the plain type would expose the expert map twice.
    bind(CausalMap.class).annotatedWith(seedMap).to(Key.get(CausalMap.class, Names.named("seed")));
    expose(CausalMap.class).annotatedWith(seedMap);
  }

  /**
   * Seven entities and seven links, each entity with exactly one outgoing link. Following links
   * from heat loss returns to it after six steps: body temperature, cold detection, hypothalamus
   * response, blood vessel constriction, blood flow to skin, heat loss.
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

    builder.addEntity(cold_temps);
    builder.addEntity(heat_loss);
    builder.addEntity(body_temp);
    builder.addEntity(cold_detection);
    builder.addEntity(hypothalamus_response);
    builder.addEntity(blood_vessel_constriction);
    builder.addEntity(blood_flow_to_skin);

    // Signs follow the labels: "lowers" and "limits" are DECREASE, the rest INCREASE. The value
    // (int)(21.5 * 30) evaluates to 645 and is used by two consecutive links.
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

    for (CausalLink link : partOfLinks) {
      builder.addCausalLink(link);
    }

    return builder.build();
  }

  /**
   * Rebuilds its own Entity and CausalLink instances with the same names and numbers as the expert
   * map's first four entities, so the two maps share no objects; a change to the shared part of
   * one map must be repeated in the other by hand.
   */
  @Provides @Singleton @Named("seed") public CausalMap getSeedCausalMap() {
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


    // Identical to the first three expert links; the seed stops at cold detection, before the
    // hypothalamus response.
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
