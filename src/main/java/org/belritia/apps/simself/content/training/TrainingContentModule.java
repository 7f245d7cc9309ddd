/*
 * Supplies the training unit's content: a resource library and an expert causal map read from XML
 * through a classpath loader, a small food-chain structure map built in code, the questions asked
 * about that map, and page descriptions. The first four are each exposed under an annotation
 * chosen by the installer and forward to a private unannotated singleton from a provider method
 * below. The description map is exposed unannotated. getStructureQuestions takes the same
 * singleton structure map and finds entities by name, so its name strings must match those in
 * getExpertStructureMap.
 */
package org.belritia.apps.simself.content.training;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.conceptmap.models.Concept;
import org.belritia.caile.modules.conceptmap.models.LinkConfidence;
import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.caile.modules.structural_map.models.Entity;
import org.belritia.caile.modules.structural_map.models.PartOfLink;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.caile.modules.structural_map.reasoning.StructureQuestion;
import org.belritia.util.ClassPathResourceLoader;
import org.belritia.util.ResourceLoader;

public class TrainingContentModule extends PrivateModule {

  /**
   * These annotation instances become the exposed keys for the library, the causal map, the
   * structure map and the question list, following the constructor's parameter order.
   */
  private final Annotation resources;
  private final Annotation expertMap;
  private final Annotation structureMap;
  private final Annotation structureQuestions;

	public TrainingContentModule(Annotation resources, Annotation expertMap,
	    Annotation structureMap, Annotation structureQuestions) {
		this.resources = resources;
		this.expertMap = expertMap;
		this.structureMap = structureMap;
		this.structureQuestions = structureQuestions;
	}

  @Override
  protected void configure() {
    // Each of the four pairs below forwards an annotated key to the unannotated binding from a
    // provider method and exposes only the annotated key. This keeps the plain types private to
    // this module.
    bind(ResourceLibrary.class)
        .annotatedWith(resources)
        .to(ResourceLibrary.class);
    expose(ResourceLibrary.class)
        .annotatedWith(resources);
    bind(CausalMap.class)
        .annotatedWith(expertMap)
        .to(CausalMap.class);
    expose(CausalMap.class)
        .annotatedWith(expertMap);
    bind(StructuralMap.class)
        .annotatedWith(structureMap)
        .to(StructuralMap.class);
    expose(StructuralMap.class)
        .annotatedWith(structureMap);
    // A TypeLiteral captures the generic List type, which a class literal cannot express.
    TypeLiteral<List<StructureQuestion>> questions = new TypeLiteral<List<StructureQuestion>>() {};
    bind(questions)
        .annotatedWith(structureQuestions)
        .to(questions);
    expose(questions)
        .annotatedWith(structureQuestions);
  }
  
  @Provides @Singleton
  public ResourceLibrary getScienceResources() throws XMLStreamException, IOException {
    // The loader both opens resources.xml and is handed to readXml.
    ResourceLoader loader = new ClassPathResourceLoader(getClass());
    // InputStreamReader without a charset argument decodes with the platform default charset.
    Reader in = new InputStreamReader(loader.getResourceAsStream("resources.xml"));
    try {
      return ResourceLibrary.readXml(in, loader);
    } finally {
      in.close();
    }
  }

  @Provides @Singleton
  public CausalMap getExpertCausalMap() throws XMLStreamException, IOException {
    ResourceLoader loader = new ClassPathResourceLoader(getClass());
    // Here the loader only opens the stream; CausalMap.readXml receives just the reader.
    Reader in = new InputStreamReader(loader.getResourceAsStream("expert_map.xml"));
    try {
      return CausalMap.readXml(in);
    } finally {
      in.close();
    }
  }
  
  @Provides @Singleton
  public StructuralMap getExpertStructureMap() {
    StructuralMap.Builder builder = StructuralMap.builder();
    // Through the links below, food chain is the root, with predators, prey and producers as its
    // direct parts. Hunters, wolves, deer, cows and grass each sit one level below one of those.
    Entity food_chain = Entity.builder("food chain", 430, 20).setPlurality(Concept.Plurality.SINGULAR).build();
    Entity predator = Entity.builder("predators", 90, 120).setPlurality(Concept.Plurality.PLURAL).build();
    Entity prey = Entity.builder("prey", 300, 120).setPlurality(Concept.Plurality.PLURAL).build();
    Entity producer = Entity.builder("producers", 500, 120).setPlurality(Concept.Plurality.PLURAL).build();
    Entity hunter = Entity.builder("hunters", 770, 120).setPlurality(Concept.Plurality.PLURAL).build();
    
    Entity wolves = Entity.builder("wolves", 75, 300).setPlurality(Concept.Plurality.PLURAL).build();
    Entity deer = Entity.builder("deer", 275, 300).setPlurality(Concept.Plurality.PLURAL).build();
    Entity cows = Entity.builder("cows", 450, 300).setPlurality(Concept.Plurality.PLURAL).build();
    Entity grass = Entity.builder("grass", 650, 275).setPlurality(Concept.Plurality.SINGULAR).build();

    // All nine entities are added before any link, and every link endpoint below is one of them.
    builder.addEntity(food_chain);
    builder.addEntity(predator);
    builder.addEntity(prey);
    builder.addEntity(producer);
    builder.addEntity(hunter);
    builder.addEntity(wolves);
    builder.addEntity(deer);
    builder.addEntity(cows);
    builder.addEntity(grass);
    
    // In each link the narrower entity comes first, as in the questions below. Hunters, although
    // built alongside predators, prey and producers, links to predators rather than to food chain.
    List<PartOfLink> partOfLinks = ImmutableList.of(
    	PartOfLink.builder(predator, food_chain, 100, 70).setLinkConfidence(LinkConfidence.CORRECT_NO_EVIDENCE).build(),
    	PartOfLink.builder(prey, food_chain, 310, 70).setLinkConfidence(LinkConfidence.CORRECT_NO_EVIDENCE).build(),
    	PartOfLink.builder(producer, food_chain, 500, 70).setLinkConfidence(LinkConfidence.CORRECT_NO_EVIDENCE).build(),
    	PartOfLink.builder(hunter, predator, 750, 70).setLinkConfidence(LinkConfidence.CORRECT_NO_EVIDENCE).build(),
    	
    	PartOfLink.builder(wolves, predator, 80, 180).setLinkConfidence(LinkConfidence.CORRECT_NO_EVIDENCE).build(),
    	PartOfLink.builder(deer, prey, 300, 180).setLinkConfidence(LinkConfidence.CORRECT_NO_EVIDENCE).build(),
    	PartOfLink.builder(cows, prey, 300, 180).setLinkConfidence(LinkConfidence.CORRECT_NO_EVIDENCE).build(),
    	PartOfLink.builder(grass, producer, 620, 180).setLinkConfidence(LinkConfidence.CORRECT_NO_EVIDENCE).build()
    	);
    
    // No signal links are added, so this map holds only part-of structure.
    for(PartOfLink link : partOfLinks)
    	builder.addPartOfLink(link);

    return builder.build();
  }
  
  /**
   * Every question asks whether an entity is part of food chain, and none matches a single link;
   * each needs two steps. For example, grass goes to producers and then to food chain, and hunters
   * goes to predators and then to food chain.
   */
  @Provides @Singleton
  public List<StructureQuestion> getStructureQuestions(StructuralMap map) {
    // ImmutableList.of fixes the list's order and size, so it is returned without a further copy.
    List<StructureQuestion> questions = ImmutableList.of(
        new StructureQuestion(
            map.findEntityByName("hunters"),
            map.findEntityByName("food chain"),
            StructureQuestion.Type.PART_OF),
        new StructureQuestion(
            map.findEntityByName("wolves"),
            map.findEntityByName("food chain"),
            StructureQuestion.Type.PART_OF),
        new StructureQuestion(
            map.findEntityByName("deer"),
            map.findEntityByName("food chain"),
            StructureQuestion.Type.PART_OF),
        new StructureQuestion(
            map.findEntityByName("cows"),
            map.findEntityByName("food chain"),
            StructureQuestion.Type.PART_OF),
        new StructureQuestion(
            map.findEntityByName("grass"),
            map.findEntityByName("food chain"),
            StructureQuestion.Type.PART_OF)
		);
    return questions;
  }
  
  @Provides @Singleton @Exposed
  public Map<String, String> getPageDescriptions() {
    // Keys are matched against page ids when the palette is built. Any page id missing from this
    // map, such as a section page with another id, yields a null description.
    Map<String, String> pageDescriptions = Maps.newHashMap();
    pageDescriptions.put("introduction", "This page talks about the things in a forest.");
    pageDescriptions.put("wolves", "This page talks about wolves");
    pageDescriptions.put("deer", "This page talks about deer");
    pageDescriptions.put("hunters", "This page talks about hunters");
    pageDescriptions.put("grass", "This page talks about grass");
    pageDescriptions.put("cows", "This page talks about cows");	
    pageDescriptions.put("rainfall", "This page talks about rainfall");	
	// The immutable copy iterates in the HashMap's unspecified order and rejects modification.
	return ImmutableMap.copyOf(pageDescriptions);
  }

}
