/*
 * Sets one preference through a PrefsService, overriding update() directly rather than act(), and
 * keeps the service retained from onInitialize() until onTerminate().
 */
package org.belritia.caile.agents.behaviors;

import com.google.common.base.Throwables;

import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.Status;
import org.belritia.caile.services.PrefsService;

public class SetPreference extends Behavior {

    private final PrefsService prefs;
    private final String key, value;

    public SetPreference(PrefsService prefs, String key, String value) {
        this.prefs = prefs;
        this.key = key;
        this.value = value;
    }

    @Override
    public Status update() {
        // No result from setPref is checked, so the behavior reports SUCCESS on its first update
        // unless setPref throws.
        prefs.setPref(key, value);
        return Status.SUCCESS;
    }

    @Override
    public void onInitialize() {
        try {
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
