/**
 * Method parameters throughout this package are non-null by default unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package org.belritia.caile.modules.resourcelibrary.models;

import javax.annotation.ParametersAreNonnullByDefault;
