/**
 * Makes non-null the default for method parameters in this package unless marked otherwise.
 */
@ParametersAreNonnullByDefault
package org.belritia.caile.modules.resourcelibrary.models.externalresourcepage;

import javax.annotation.ParametersAreNonnullByDefault;
