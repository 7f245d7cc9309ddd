/*
 * Supplies the climate change content to Guice: a resource library and an expert causal map, each
 * parsed from an XML file in this class's package on the classpath, plus a map of page
 * descriptions. configure() links the caller's two annotations to the unannotated types, which the
 * @Provides methods fill, and exposes only the annotated keys. Because the providers are
 * singletons, each XML file is read at most once per injector.
 */
package org.belritia.apps.simself.content.climate_change;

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

import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.util.ClassPathResourceLoader;
import org.belritia.util.ResourceLoader;

/**
 * Defines all of the specific content for the "climate change" agent.
 */
public class ClimateChangeContentModule extends PrivateModule {
  private final Annotation resources;
  private final Annotation causalMap;

  public ClimateChangeContentModule(Annotation resources, Annotation causalMap) {
    this.resources = resources;
    this.causalMap = causalMap;
  }

  /**
   * The unannotated bindings stay private to this module, so several content modules can each
   * provide a plain ResourceLibrary or CausalMap without clashing; only the caller-chosen
   * annotated keys leave the module.
   */
  @Override
  protected void configure() {
    // Note that we don't explicitly bind Map<String, String> of pageDescriptions, as it is already exposed and
    // retrievable via a @Provides bind below.
    bind(ResourceLibrary.class).annotatedWith(resources).to(ResourceLibrary.class);
    expose(ResourceLibrary.class).annotatedWith(resources);

    bind(CausalMap.class).annotatedWith(causalMap).to(CausalMap.class);
    expose(CausalMap.class).annotatedWith(causalMap);
  }

  @Provides @Singleton public ResourceLibrary getScienceResources() throws XMLStreamException, IOException {
    URL resourcesXmlUrl = Resources.getResource(getClass(), "resources.xml");
    ResourceLoader loader = new ClassPathResourceLoader(getClass());
    // try-with-resources closes the reader even when readXml throws; the file is decoded as UTF-8,
    // and a loader built on this class is handed to the parser alongside it.
    try (Reader reader = Resources.asCharSource(resourcesXmlUrl, Charsets.UTF_8).openStream()) {
      return ResourceLibrary.readXml(reader, loader);
    }
  }

  @Provides @Singleton @Exposed public Map<String, String> getPageDescriptions() {
    Map<String, String> pageDescriptions = Maps.newHashMap();
    // Copying the still-empty hash map yields an immutable empty map, so consumers receive no
    // descriptions and cannot add any.
    return ImmutableMap.copyOf(pageDescriptions);
  }

  @Provides @Singleton public CausalMap getExpertCausalMap() throws XMLStreamException, IOException {
    // Resources.getResource throws IllegalArgumentException when expert_map.xml is absent, so a
    // missing file surfaces as a provisioning error rather than a null map.
    URL expertMapUrl = Resources.getResource(getClass(), "expert_map.xml");

    try (Reader reader = Resources.asCharSource(expertMapUrl, Charsets.UTF_8).openStream()) {
      return CausalMap.readXml(reader);
    }
  }
}
