/**
 * Method parameters throughout this package are treated as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package org.belritia.caile.conversation.behaviors;

import javax.annotation.ParametersAreNonnullByDefault;
