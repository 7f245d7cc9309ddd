/*
 * Supplies the thermoregulation unit's resource library, parsed from an XML file on the classpath,
 * and a fixed map of page descriptions keyed by page id. The library is published under the
 * caller's annotation and backed by a private unannotated singleton. The description map is
 * exposed unannotated.
 */
package org.belritia.apps.simself.content.thermoregulation;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.io.Resources;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.util.ClassPathResourceLoader;
import org.belritia.util.ResourceLoader;

public class ThermoregulationResourcesModule extends PrivateModule {

  private final Annotation resources;

  public ThermoregulationResourcesModule(Annotation resources) {
    this.resources = resources;
  }

  @Override
  protected void configure() {
    // The annotated key forwards to the unannotated ResourceLibrary supplied by
    // getScienceResources, and only the annotated key is exposed.
    bind(ResourceLibrary.class)
        .annotatedWith(resources)
        .to(ResourceLibrary.class);
    expose(ResourceLibrary.class)
        .annotatedWith(resources);
  }

  @Provides @Singleton
  public ResourceLibrary getScienceResources() throws XMLStreamException, IOException {
    // The path is resolved relative to this class's package. Guava's Resources.getResource throws
    // IllegalArgumentException when the file is absent, so a missing file fails at provision time.
    URL resourcesXmlUrl = Resources.getResource(
        getClass(), "thermoregulation_resources/resources.xml");
    ResourceLoader loader = new ClassPathResourceLoader(getClass());
    // The file is decoded as UTF-8, and try-with-resources closes the reader whether readXml
    // returns or throws. Parse and IO exceptions propagate out of the provider.
    try (Reader reader = Resources.asCharSource(resourcesXmlUrl, Charsets.UTF_8).openStream()) {
      return ResourceLibrary.readXml(reader, loader);
    }
  }
  
  @Provides @Singleton @Exposed
  public Map<String, String> getPageDescriptions() {
    // Keys are matched against page ids when the palette is built. A page whose id has no key here
    // gets a null description from Map.get.
    Map<String, String> pageDescriptions = Maps.newHashMap();
    pageDescriptions.put("introduction", "This page explains thermoregulation and homeostasis.");
    pageDescriptions.put("homeostastis", "This page explains homeostasis in more detail. It explains how our bodies try to keep us healthy.");
    pageDescriptions.put("sbf", "This page explains the Structure, Behavior, Function way of thinking about science. It also has the information you need for your structure map.");	
    // This is the only entry carrying html tags.
    pageDescriptions.put("cold_temperatures", 
    	"<html>" +
    	"This page talks about how cold temperatures make us colder.<br />" +
    	"It also explains how our body knows when we are too cold and what our bodies do to keep us warm." +
    	"</html>");	
    pageDescriptions.put("skin_contraction", "This page explains how goosebumps work to help keep us from losing too much body heat.");	
    pageDescriptions.put("blood_vessel_constriction", "This page explains how the blood vessels near our skin tighten to help keep us from losing too much body heat.");
    pageDescriptions.put("skeletal_muscle_contractions", "This page explains how shivering creates body heat to keep us warm.");
	// The immutable copy iterates in the HashMap's unspecified order, not insertion order, and
	// consumers cannot modify it.
	return ImmutableMap.copyOf(pageDescriptions);
  }

}
