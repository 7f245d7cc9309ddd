/*
 * Holds one respondent's answer to a question, identified by section id and question id, on a
 * three-point scale. It also records whether the answer changed and through which agent it was
 * given. Value maps between enum constants, their ordinal ints and display labels, and Section
 * reuses those labels as its response scale. VALUE_WRITER and VALUE_READER turn an answer into a
 * fixed sequence of five XML elements and back, so both sides must keep the same element order.
 */
package org.belritia.caile.modules.survey.models;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;
import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Agent;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

@Immutable
public class Answer {
    private final String sectionId;
    private final String questionId;
    public final Value value;
    private final ChangeType changeType;
    private final Agent answeredVia;
	
    /**
     * Only ANSWERED requires a non-null agent; NEVER_ANSWERED and NOT_CHANGED accept null, as the
     * constructor check enforces.
     */
    public enum ChangeType {NEVER_ANSWERED, NOT_CHANGED, ANSWERED}
    /**
     * Declaration order fixes the ordinals NO=0, NOT_KNOW=1 and YES=2, which getIntValue, fromInt
     * and the LABELS indices all share, so reordering constants changes stored int values and
     * label positions.
     */
    public enum Value {
        NO("No."),
        NOT_KNOW("I'm not sure."),
        YES("Yes.");

        public static final ImmutableList<String> LABELS;
        private final String label;

        static {
            // This runs after every constant is constructed, so each label is already set, and
            // LABELS.get(i) is the label of the constant with ordinal i.
            List<String> labels = new ArrayList<String>();
            for (Value value : values()) {
                labels.add(value.label);
            }
            LABELS = ImmutableList.copyOf(labels);
        }

        Value(String label) {
            this.label = label;
        }

        /**
         * Out-of-range input gives a single space instead of throwing: labelForInt(2) gives
         * "Yes.", while labelForInt(3) or labelForInt(-1) gives " ".
         */
        public static String labelForInt(int value) {
            try {
                Value v = fromInt(value);
                return v.label;
            } catch ( IndexOutOfBoundsException e ) {
                return " ";
            }
        }

        public static Value fromInt(int value) {
            Value[] values = values();
            // Throws IndexOutOfBoundsException for a negative value or one not below the number of
            // constants; labelForInt relies on catching exactly this exception.
            Preconditions.checkElementIndex(value, values.length);
            return values[value];
        }

    }
	
    public Answer(String sectionId, String questionId, Value value, ChangeType type, @Nullable Agent answeredVia) {
        this.sectionId = sectionId;
        this.questionId =questionId;
        this.value = value;
        this.changeType = type;
        this.answeredVia = answeredVia;
        // The check runs after the fields are set, but a failure throws, so no half-checked answer
        // is returned.
        Preconditions.checkArgument(type != ChangeType.ANSWERED || answeredVia != null,
                                    "Agent cannot be null if the ChangeType is ANSWERED.");
    }

    public String getSectionId() {
        return sectionId;
    }

    public String getQuestionId() {
        return questionId;
    }

    public Value getValue() {
        return value;
    }

    public int getIntValue() {
        return value.ordinal();
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public Agent getAgentAnsweredVia() {
        return answeredVia;
    }

    /**
     * Keeps the section and question ids and replaces the rest; the new answer passes the same
     * agent check, so ANSWERED with a null changer throws.
     */
    public Answer withValue(Value value, ChangeType changeType, Agent changer) {
        return new Answer(sectionId, questionId, value, changeType, changer);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("sectionId", sectionId)
                .add("questionId", questionId)
                .add("value", value)
                .add("changeType", changeType)
                .add("agent", answeredVia)
                .toString();
    }

    private void writeXml ( XmlWriter out ) throws XMLStreamException {
        out.writeElement("section-id", sectionId);
        out.writeElement("question-id", questionId);
        out.writeElement("value", value);
        out.writeElement("change-type", changeType);
        // A null agent is written as an empty string, which VALUE_READER maps back to null;
        // otherwise only the role is stored and later resolved through Agent.forRole.
        out.writeElement("agent", answeredVia == null ? "" : answeredVia.getRole());
    }

    public static final XmlWriter.ValueWriter<Answer> VALUE_WRITER = new XmlWriter.ValueWriter<Answer>() {
        @Override
        public void writeXml ( XmlWriter out, Answer o ) throws XMLStreamException {
            o.writeXml(out);
        }
    };

    public static final XmlReader.ValueReader<Answer> VALUE_READER = new XmlReader.ValueReader<Answer>() {
        @Override
        public Answer readXml ( XmlReader in ) throws XMLStreamException {
            // Elements must be read in exactly the order writeXml wrote them.
            String section = in.readStringElement("section-id");
            String question = in.readStringElement("question-id");
            Value value = in.readEnumElement(Value.class, "value");
            ChangeType changeType = in.readEnumElement(ChangeType.class, "change-type");
            String agentRole = in.readStringElement("agent");
            Agent agent = agentRole.isEmpty() ? null : Agent.forRole(agentRole);
            Answer answer = new Answer(section, question, value, changeType, agent);
            return answer;
        }
    };

}
