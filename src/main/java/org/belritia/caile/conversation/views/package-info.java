/**
 * Marks parameters in this package as non-null by default for nullness-checking tools.
 */
@ParametersAreNonnullByDefault
package org.belritia.caile.conversation.views;

import javax.annotation.ParametersAreNonnullByDefault;
