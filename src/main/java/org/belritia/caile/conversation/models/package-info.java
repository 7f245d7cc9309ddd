/**
 * Treats parameters throughout this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package org.belritia.caile.conversation.models;

import javax.annotation.ParametersAreNonnullByDefault;
