package org.belritia.caile.modules.eventlogger;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.inject.Singleton;
import com.google.inject.name.Names;

import java.lang.annotation.Annotation;

import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.Controller;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceService;

/**
 * An EventLogger/debugging module.
 *
 * This module exports:
 * <ul>
 * <li>{@link Controller}, a controller that just logs all events that it receives
 * over the eventbus.</li>
 * </ul>
 *
 * This plugin requires that the following keys be bound:
 * <ul>
 * <li>{@link PersistenceService}, a PersistenceService that stores the events.</li>
 * <li>{@link EventBusService}, an EventBusService that passes the event.</li>
 * </ul>
 */
public class EventLoggerModule extends AbstractPluginModule {
  public static String DEFAULT_NAME = "default";

  public static Annotation getModuleAnnotation(String name) {
    // A null name is treated as empty and surrounding whitespace is dropped, e.g. " lab " gives
    // "eventLogger.lab", matching the trimmed name kept below.
    return Names.named("eventLogger." + Strings.nullToEmpty(name).trim());
  }

  private final String name;

  public EventLoggerModule() {
    this(DEFAULT_NAME);
  }

  public EventLoggerModule(String name) {
    // super must come first, so the annotation is built before the blank check below; a blank name
    // still fails in the check.
    super(getModuleAnnotation(name));
    name = Strings.nullToEmpty(name).trim();
    Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "name cannot be blank");
    this.name = name;
  }

  @Override
  protected void configurePrivate() {
    requireBinding(EventBusService.class);
    requireBinding(PersistenceService.class);

    // Supplies the @Named("name") string that EventLoggerController takes as its log key suffix.
    bindConstant().annotatedWith(Names.named("name")).to(name);
    // Singleton, so the exposed key and the Controller set binding both resolve to the one logger
    // instance.
    bind(local(EventLoggerController.class))
        .to(EventLoggerController.class)
        .in(Singleton.class);
    expose(local(EventLoggerController.class));
  }

  @Override
  protected void configurePublic() {
    addSetBinding(Controller.class).to(local(EventLoggerController.class));
  }
}
