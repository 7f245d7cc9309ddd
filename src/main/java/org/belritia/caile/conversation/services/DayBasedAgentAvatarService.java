/*
 * Replaces the default avatar with one chosen by the current day of the week, reusing the parent's
 * lookup with the lowercase day as the image name.
 */
package org.belritia.caile.conversation.services;

import com.google.common.base.Throwables;

import java.awt.Image;
import java.time.LocalDateTime;
import java.util.Locale;

import org.belritia.caile.Agent;
import org.belritia.util.ResourceLoader;

/**
 * An DefaultAgentAvatarService that shows a predetermined image based upon the day of the week.
 */

public class DayBasedAgentAvatarService extends DefaultAgentAvatarService {

    public DayBasedAgentAvatarService(ResourceLoader resourceLoader) {
        super(resourceLoader);
    }

    private Image getTodaysAvatarImage(Agent agent, int diameterPixels) {
        // The system clock's weekday, for example SATURDAY, becomes saturday; the fixed locale
        // keeps the lowercasing independent of the default locale.
        String lowercaseDay = LocalDateTime.now().getDayOfWeek().toString().toLowerCase(Locale.ENGLISH);
        try
        {
            return getAgentImage(agent, lowercaseDay, diameterPixels);
        }
        catch (Exception ex)
        {
            throw Throwables.propagate(ex);
        }
    }


    @Override
    public Image getDefaultAvatarImage(Agent agent, int diameterPixels) {
        return getTodaysAvatarImage(agent, diameterPixels);
    }

}
