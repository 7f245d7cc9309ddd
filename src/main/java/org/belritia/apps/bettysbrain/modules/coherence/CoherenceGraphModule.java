/*
 * Configures a named Guice module that provides a coherence-graph controller and a single
 * reader-writer service, and adds that controller to the shared set of Controller bindings. The
 * trimmed name both builds the module's binding annotation and is bound as a String constant
 * inside the module.
 */
package org.belritia.apps.bettysbrain.modules.coherence;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.inject.Key;
import com.google.inject.Singleton;
import com.google.inject.name.Names;

import java.lang.annotation.Annotation;

import org.belritia.apps.bettysbrain.modules.coherence.services.CoherenceGraphReaderService;
import org.belritia.apps.bettysbrain.modules.coherence.services.CoherenceGraphReaderWriterService;
import org.belritia.apps.bettysbrain.modules.coherence.services.CoherenceGraphWriterService;
import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.UserAgent;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;

/**
 * Framework module for creating and modifying CoherenceGraph models.
 */
public class CoherenceGraphModule extends AbstractPluginModule {
    public static final String DEFAULT_NAME = "default";
    public static final String DEFAULT_ANNOTATION_NAME = "coherenceGraph." + DEFAULT_NAME;

    /**
     * Null becomes empty and surrounding whitespace is trimmed, so " default " and "default" both
     * give the annotation named coherenceGraph.default, and null gives coherenceGraph. with
     * nothing after the dot.
     */
    public static Annotation getModuleAnnotation(String name) {
        return Names.named("coherenceGraph." + Strings.nullToEmpty(name).trim());
    }

    // ========================================

    private final String name;

    public CoherenceGraphModule() {
        this(DEFAULT_NAME);
    }

    /**
     * The annotation is built before the blank check because the super call must come first; a
     * null or whitespace-only name then fails with IllegalArgumentException.
     */
    public CoherenceGraphModule(String name) {
        super(getModuleAnnotation(name));
        name = Strings.nullToEmpty(name).trim();
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "name cannot be blank");
        this.name = name;
    }

    // ========================================

    @Override protected void configurePrivate() {
        // These three services and the Agent annotated with UserAgent are not bound here, so
        // injector creation fails unless another module provides them.
        requireBinding(EventBusService.class);
        requireBinding(PersistenceService.class);
        requireBinding(SessionService.class);
        requireBinding(Key.get(Agent.class, UserAgent.class));

        // Makes the trimmed name injectable as a String annotated @Named("name") within this
        // module; it is not among the exposed keys.
        bindConstant().annotatedWith(Names.named("name")).to(name);

        bind(local(CoherenceGraphController.class)).to(CoherenceGraphController.class).in(Singleton.class);

        // One singleton implementation backs the reader-writer, reader and writer interfaces, so
        // reads and writes share one instance; only the controller and reader keys below are
        // exposed, so the writer stays internal.
        bind(CoherenceGraphReaderWriterService.class).in(Singleton.class);
        bind(local(CoherenceGraphReaderWriterService.class)).to(CoherenceGraphReaderWriterService.class);
        bind(CoherenceGraphReaderService.class).to(CoherenceGraphReaderWriterService.class);
        bind(local(CoherenceGraphReaderService.class)).to(CoherenceGraphReaderService.class);
        bind(CoherenceGraphWriterService.class).to(CoherenceGraphReaderWriterService.class);

        expose(local(CoherenceGraphController.class));
        expose(local(CoherenceGraphReaderService.class));
    }

    @Override protected void configurePublic() {
        // Adds the controller to the multibound Controller set, so code that injects
        // Set<Controller> receives it.
        addSetBinding(Controller.class).to(local(CoherenceGraphController.class));
    }
}
