/**
 * Treats every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package org.belritia.caile.modules.resourcelibrary.models.textpage;

import javax.annotation.ParametersAreNonnullByDefault;
