/*
 * Records clearing the teacher-guide search results. The action is always Effectiveness.NA and has
 * every coherence method return false, so it takes no part in support or contradiction in either
 * direction. It is serialized only through the base class.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.util.XmlReader;

/**
 * Action to clear search term in the Teacher Guide
 *
 */
public class ClearStrategyGuideSearchResultsAction extends AbstractAction {

    public ClearStrategyGuideSearchResultsAction(final DateTime time, final Agent actor, final LessonData lessonData) {
        // The same time fills both of the first two base arguments, and effectiveness is fixed at
        // NA.
        super(time, time, actor, Effectiveness.NA, lessonData);
    }

    public ClearStrategyGuideSearchResultsAction(final XmlReader in, final LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
    }

    @Override
    public String toString() {
        return "Clear Teacher Guide Search Results";
    }

    @Override
    public boolean supports(AbstractAction action) {
        // Each of the four checks returns false regardless of its argument, even for an empty set.
        return false;
    }

    @Override
    public boolean contradicts(AbstractAction action) {
        return false;
    }

    @Override
    public boolean isSupportedBy(final Set<AbstractAction> actions) {
        return false;
    }

    @Override
    public boolean isContradictedBy(final Set<AbstractAction> actions) {
        return false;
    }

}
