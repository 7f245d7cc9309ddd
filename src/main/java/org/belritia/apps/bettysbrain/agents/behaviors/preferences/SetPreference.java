/*
 * A behavior that writes one key/value pair to the preferences service during a single update and
 * then reports success. It calls retain on the service when initialized and release when
 * terminated.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.preferences;

import com.google.common.base.Throwables;

import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.Status;
import org.belritia.caile.services.PrefsService;

public class SetPreference extends Behavior {

    private final PrefsService prefs;
    private final String key;
    private final String value;

    public SetPreference(PrefsService prefs, String key, String value) {
        this.prefs = prefs;
        this.key = key;
        this.value = value;
    }


    @Override
    public Status update() {
        // The write happens on the first update, which returns SUCCESS at once, so the behavior
        // never reports a running state.
        prefs.setPref(key, value);
        return Status.SUCCESS;
    }

    @Override
    public void onInitialize() {
        try {
			// Throwables.propagate rethrows any checked failure from retain as an unchecked
			// exception, and release on terminate is handled the same way.
			prefs.retain();
		} catch (Exception e) {
			Throwables.propagate(e);
		}
    }

    @Override
    public void onTerminate(Status status) {
        try {
			prefs.release();
		} catch (Exception e) {
			Throwables.propagate(e);
		}
    }

}
