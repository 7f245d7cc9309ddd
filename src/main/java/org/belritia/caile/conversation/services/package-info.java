@ParametersAreNonnullByDefault
package org.belritia.caile.conversation.services;

import javax.annotation.ParametersAreNonnullByDefault;
