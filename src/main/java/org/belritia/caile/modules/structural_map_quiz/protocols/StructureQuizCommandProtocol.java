/*
 * Holds the quiz command events; TakeQuizEvent is a bare request carrying only what ActivityEvent
 * carries, the activity and actor.
 */
package org.belritia.caile.modules.structural_map_quiz.protocols;

import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.ActivityEvent;
import org.belritia.util.XmlReader;

/**
 * Commands related to structural map quizzes.
 */
public class StructureQuizCommandProtocol {

    private StructureQuizCommandProtocol() {
    }

    /**
     * Command to take a quiz.
     */
    public static class TakeQuizEvent extends ActivityEvent {
        public TakeQuizEvent(Activity activity, Agent actor) {
            super(activity, actor);
        }

        /**
         * Rebuilds the command from XML; it has no fields of its own, so the base constructor
         * reads everything.
         */
        public TakeQuizEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
        }
    }
}
