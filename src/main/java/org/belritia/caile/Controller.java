package org.belritia.caile;

import com.google.common.util.concurrent.Service;

/**
 * High level piece of the application.
 */
public interface Controller extends Service {
}
