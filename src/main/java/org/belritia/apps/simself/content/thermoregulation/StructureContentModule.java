/*
 * Builds the fixed expert structure map for body temperature regulation and the questions asked
 * about it, and publishes both under annotations chosen by whoever installs the module. Each
 * annotated key forwards to an unannotated key that only this private module can see. That
 * unannotated key is filled by a singleton provider method. getStructureQuestions receives that
 * same singleton map and looks entities up by their exact name strings, so renaming an entity in
 * getExpertStructureMap means changing the matching string in getStructureQuestions.
 */
package org.belritia.apps.simself.content.thermoregulation;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;

import java.lang.annotation.Annotation;
import java.util.List;

import org.belritia.caile.modules.conceptmap.models.Concept;
import org.belritia.caile.modules.conceptmap.models.LinkConfidence;
import org.belritia.caile.modules.structural_map.models.Entity;
import org.belritia.caile.modules.structural_map.models.PartOfLink;
import org.belritia.caile.modules.structural_map.models.SignalLink;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.caile.modules.structural_map.reasoning.StructureQuestion;

public class StructureContentModule extends PrivateModule {

  /**
   * These are annotation instances, not types. They decide the keys under which the map and the
   * question list become visible outside this module.
   */
  private final Annotation structureMap;
  private final Annotation structureQuestions;

  public StructureContentModule(Annotation structureMap, Annotation structureQuestions) {
    this.structureMap = structureMap;
    this.structureQuestions = structureQuestions;
  }

  @Override
  protected void configure() {
    // The annotated key only forwards to the unannotated StructuralMap supplied by the provider
    // method below. Because that plain binding stays private, other private modules in the same
    // injector can bind their own unannotated StructuralMap without a clash.
    bind(StructuralMap.class)
        .annotatedWith(structureMap)
        .to(StructuralMap.class);
    expose(StructuralMap.class)
        .annotatedWith(structureMap);
    // A TypeLiteral is needed because the generic List type cannot be named by a class literal.
    // The same forward-then-expose pattern as the map applies.
    TypeLiteral<List<StructureQuestion>> questions = new TypeLiteral<List<StructureQuestion>>() {};
    bind(questions)
        .annotatedWith(structureQuestions)
        .to(questions);
    expose(questions)
        .annotatedWith(structureQuestions);
  }

  /**
   * Singleton scope makes the exposed map and the map passed to getStructureQuestions one and the
   * same instance.
   */
  @Provides @Singleton
  public StructuralMap getExpertStructureMap() {
	    StructuralMap.Builder builder = StructuralMap.builder();
	    // Through the part-of links below, these ten entities form one root with four direct
	    // parts. Four entities sit one level below those parts, and blood temperature sensor sits
	    // one level deeper still, under hypothalamus.
	    Entity body_temperature_regulation = Entity.builder("body temperature regulation", 430, 20).setPlurality(Concept.Plurality.SINGULAR).build();
	    Entity brain = Entity.builder("brain", 90, 120).setPlurality(Concept.Plurality.SINGULAR).build();
	    Entity muscles = Entity.builder("muscles", 300, 120).setPlurality(Concept.Plurality.PLURAL).build();
	    Entity circulatory_system = Entity.builder("circulatory system", 500, 120).setPlurality(Concept.Plurality.SINGULAR).build();
	    Entity skin = Entity.builder("skin", 770, 120).setPlurality(Concept.Plurality.SINGULAR).build();
	    
	    Entity hypothalamus = Entity.builder("hypothalamus", 75, 300).setPlurality(Concept.Plurality.SINGULAR).build();
	    Entity skeletal_muscles = Entity.builder("skeletal muscles", 275, 300).setPlurality(Concept.Plurality.PLURAL).build();
	    Entity blood_vessels_near_skin = Entity.builder("blood vessels near skin", 450, 300).setPlurality(Concept.Plurality.PLURAL).build();
	    Entity skin_temperature_sensors = Entity.builder("skin temperature sensors", 780, 320).setPlurality(Concept.Plurality.PLURAL).build();
	    Entity blood_temperature_sensor = Entity.builder("blood temperature sensor", 650, 275).setPlurality(Concept.Plurality.SINGULAR).build();

	    // All ten entities are added before any link, and every link endpoint below is one of
	    // these ten.
	    builder.addEntity(body_temperature_regulation);
	    builder.addEntity(brain);
	    builder.addEntity(muscles);
	    builder.addEntity(circulatory_system);
	    builder.addEntity(skin);
	    builder.addEntity(hypothalamus);
	    builder.addEntity(skeletal_muscles);
	    builder.addEntity(blood_vessels_near_skin);
	    builder.addEntity(skin_temperature_sensors);
	    builder.addEntity(blood_temperature_sensor);
	    
	    // In each link the narrower entity comes first and the wider one second, the same order
	    // the questions below use. Every link is marked CORRECT_NO_EVIDENCE.
	    List<PartOfLink> partOfLinks = ImmutableList.of(
	    	PartOfLink.builder(brain, body_temperature_regulation, 100, 70).setLinkConfidence(LinkConfidence.CORRECT_NO_EVIDENCE).build(),
	    	PartOfLink.builder(muscles, body_temperature_regulation, 310, 70).setLinkConfidence(LinkConfidence.CORRECT_NO_EVIDENCE).build(),
	    	PartOfLink.builder(circulatory_system, body_temperature_regulation, 500, 70).setLinkConfidence(LinkConfidence.CORRECT_NO_EVIDENCE).build(),
	    	PartOfLink.builder(skin, body_temperature_regulation, 750, 70).setLinkConfidence(LinkConfidence.CORRECT_NO_EVIDENCE).build(),
	    	
	    	PartOfLink.builder(hypothalamus, brain, 80, 180).setLinkConfidence(LinkConfidence.CORRECT_NO_EVIDENCE).build(),
	    	PartOfLink.builder(skeletal_muscles, muscles, 300, 180).setLinkConfidence(LinkConfidence.CORRECT_NO_EVIDENCE).build(),
	    	PartOfLink.builder(blood_vessels_near_skin, circulatory_system, 460, 180).setLinkConfidence(LinkConfidence.CORRECT_NO_EVIDENCE).build(),
	    	PartOfLink.builder(skin_temperature_sensors, skin, 790, 180).setLinkConfidence(LinkConfidence.CORRECT_NO_EVIDENCE).build(),
	    	PartOfLink.builder(blood_temperature_sensor, hypothalamus, 620, 180).setLinkConfidence(LinkConfidence.CORRECT_NO_EVIDENCE).build()
	    	);
	    
	    for(PartOfLink link : partOfLinks)
	    	builder.addPartOfLink(link);
	    
	    // There are three signal links: hypothalamus to skeletal muscles, hypothalamus to blood
	    // vessels near skin, and skin temperature sensors back to hypothalamus.
	    List<SignalLink> signalLinks = ImmutableList.of(
	    	SignalLink.builder(hypothalamus, skeletal_muscles, 190, 240).setLinkConfidence(LinkConfidence.CORRECT_NO_EVIDENCE).build(),
	    	SignalLink.builder(hypothalamus, blood_vessels_near_skin, 275, 350).setLinkConfidence(LinkConfidence.CORRECT_NO_EVIDENCE).build(),
	    	SignalLink.builder(skin_temperature_sensors, hypothalamus, 275, 500).setLinkConfidence(LinkConfidence.CORRECT_NO_EVIDENCE).build()
	    	);
	    
	    for(SignalLink link : signalLinks)
	    	builder.addSignalLink(link);
	    
	    return builder.build();
  }
  
  /**
   * Receives the private unannotated map, so each findEntityByName call resolves against the same
   * singleton returned by getExpertStructureMap.
   */
  @Provides @Singleton
  public List<StructureQuestion> getStructureQuestions(StructuralMap map) {
    // The questions are collected in a mutable list and then frozen by ImmutableList.copyOf, so
    // consumers cannot change the shared singleton list.
    List<StructureQuestion> questions = Lists.newArrayList();
    // Only this question and the next match a single part-of link in the map; the rest need chains
    // of links.
    questions.add(new StructureQuestion(
        map.findEntityByName("hypothalamus"),
        map.findEntityByName("brain"),
        StructureQuestion.Type.PART_OF));
    questions.add(new StructureQuestion(
        map.findEntityByName("skeletal muscles"),
        map.findEntityByName("muscles"),
        StructureQuestion.Type.PART_OF));
    // No direct link joins these two: skin temperature sensors is part of skin, which is part of
    // body temperature regulation.
    questions.add(new StructureQuestion(
        map.findEntityByName("skin temperature sensors"),
        map.findEntityByName("body temperature regulation"),
        StructureQuestion.Type.PART_OF));
    // Two steps: blood vessels near skin is part of circulatory system, which is part of body
    // temperature regulation.
    questions.add(new StructureQuestion(
        map.findEntityByName("blood vessels near skin"),
        map.findEntityByName("body temperature regulation"),
        StructureQuestion.Type.PART_OF));
    // Three steps: blood temperature sensor to hypothalamus, hypothalamus to brain, and brain to
    // body temperature regulation.
    questions.add(new StructureQuestion(
        map.findEntityByName("blood temperature sensor"),
        map.findEntityByName("body temperature regulation"),
        StructureQuestion.Type.PART_OF));
    // No signal link joins brain and circulatory system. The map only links hypothalamus to blood
    // vessels near skin, and those two are parts of brain and circulatory system respectively.
    questions.add(new StructureQuestion(
        map.findEntityByName("brain"),
        map.findEntityByName("circulatory system"),
        StructureQuestion.Type.SEND_SIGNALS_TO));
    // The signal link in the map goes to hypothalamus, which is part of brain, not to brain
    // itself.
    questions.add(new StructureQuestion(
        map.findEntityByName("skin temperature sensors"),
        map.findEntityByName("brain"),
        StructureQuestion.Type.SEND_SIGNALS_TO));
    return ImmutableList.copyOf(questions);
  }
}
