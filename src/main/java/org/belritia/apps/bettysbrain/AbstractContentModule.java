package org.belritia.apps.bettysbrain;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.name.Named;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.models.ScienceResourcesMetaData;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.util.ClassPathResourceLoader;
import org.belritia.util.ResourceLoader;

/**
 * This manages the files that are used to load the common resources used for the particular content being used.  The
 * "loader" resolves these files relative to the class path of the concrete subclass.
 */
public abstract class AbstractContentModule extends AbstractModule {
	protected ResourceLoader loader;

	public AbstractContentModule() {
		// getClass() is the concrete subclass, so every file name below resolves beside that
		// subclass.
		loader = new ClassPathResourceLoader(getClass());
	}

	@Override
	protected void configure() {
		// Binders that just need the lesson name will have to be in the subclass.
	}

	@Provides
	@Named("science_resources")
	public ResourceLibrary getResourceLibrary() throws IOException, XMLStreamException {
		try (Reader in = new InputStreamReader(loader.getResourceAsStream("resources.xml"))) {
			// The loader is passed on so the library can resolve further files the same way.
			return ResourceLibrary.readXml(in, loader);
		}
	}

	@Provides
	@Named("causal_map")
	public CausalMap getExpertMap() throws IOException, XMLStreamException {
		try (Reader in = new InputStreamReader(loader.getResourceAsStream("expert_map.xml"))) {
			return CausalMap.readXml(in);
		}
	}


	/**
	 * This shares its name with getResourceLibrary. Guice keys combine type and annotation, so the
	 * two bindings stay distinct.
	 */
	@Provides
	@Named("science_resources")
	public ScienceResourcesMetaData getMetaData() throws IOException, XMLStreamException {
		try (Reader in = new InputStreamReader(loader.getResourceAsStream("meta_data.xml"))) {
			return ScienceResourcesMetaData.readXml(in);
		}
	}

	/**
	 * Each content subclass supplies its lesson name.
	 */
	@Named("lesson-name")
	public abstract String getLessonName();

}
