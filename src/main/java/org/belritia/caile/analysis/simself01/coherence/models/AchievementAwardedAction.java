/*
 * Logs that an achievement was awarded, storing its AchievementData and writing it to XML after
 * the base fields. It takes no part in coherence reasoning: all four support and contradiction
 * checks return false for every input.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.achievements.models.AchievementData;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class AchievementAwardedAction extends AbstractAction {

    private final AchievementData achievement;

    public AchievementAwardedAction(DateTime time, Agent actor, LessonData lessonData, AchievementData achievement) {
        // Effectiveness is fixed at NA and start equals end, so the award is an instant with no
        // effectiveness rating.
        super(time, time, actor, Effectiveness.NA, lessonData);
        this.achievement = achievement;
    }

    public AchievementAwardedAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
        // Read after the base fields, matching the order writeXml writes them.
        this.achievement = in.readElement("achievement", AchievementData.VALUE_READER);
    }

    public AchievementData getAchievement() {
        return achievement;
    }

    @Override
    public boolean supports(AbstractAction action) {
        return false;
    }

    @Override
    public boolean contradicts(AbstractAction action) {
        return false;
    }

    /**
     * Returns false even when the set is empty or holds related actions.
     */
    @Override
    public boolean isSupportedBy(Set<AbstractAction> actions) {
        return false;
    }

    @Override
    public boolean isContradictedBy(Set<AbstractAction> actions) {
        return false;
    }

    @Override
    public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        out.writeElement("achievement", achievement, AchievementData.VALUE_WRITER);
    }
}
