/**
 * Treats every method parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package org.belritia.caile.conversation;

import javax.annotation.ParametersAreNonnullByDefault;
