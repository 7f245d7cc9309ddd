/**
 * Makes this package's parameters non-null by default unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package org.belritia.caile.conversation.controllers;

import javax.annotation.ParametersAreNonnullByDefault;
