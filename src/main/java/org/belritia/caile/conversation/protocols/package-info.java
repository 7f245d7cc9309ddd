/**
 * Makes parameters in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package org.belritia.caile.conversation.protocols;

import javax.annotation.ParametersAreNonnullByDefault;
