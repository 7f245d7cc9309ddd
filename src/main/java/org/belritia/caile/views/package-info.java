/**
 * Treats parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package org.belritia.caile.views;

import javax.annotation.ParametersAreNonnullByDefault;
