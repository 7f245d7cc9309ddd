/*
 * Guice binding annotation, kept at runtime, that marks the CausalMap injected as the seed map.
 */
package org.belritia.caile.modules.causalmap.services;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface SeedMap
{
}
