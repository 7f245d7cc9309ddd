/*
 * Records that an automated system showed a prompt whose only option is OK, keeping just that
 * prompt. It can be built from a start time, actor and prompt, or read from XML as the base
 * action's data followed by a "prompt" element, matching the order writeXml writes. It never
 * supports or contradicts other actions.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Occurs when an automated systems shows a prompt with no options except 'OK' (and = therefore NULL).
 */
public class ShowNullPromptAction extends AbstractAction {
    private final Prompt prompt;

    public ShowNullPromptAction(DateTime startTime, Agent actor, BehaviorUtils utils, Prompt prompt) {
        // Uses the four-argument base constructor with only a start time, unlike the actions that
        // pass one time twice.
        super(startTime, actor, Effectiveness.NA, utils);
        this.prompt = prompt;
    }

    public ShowNullPromptAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        super(in, utils);
        // Reading the prompt after super keeps it in the same position writeXml put it.
        prompt = in.readElement("prompt", Prompt.VALUE_READER);
    }

    @Override
    public String toString() {
        // Throws NullPointerException if the prompt is null.
        return "Null Prompt Shown: " + prompt.text;
    }

    public Prompt getPrompt() {
        return prompt;
    }

    /**
     * This check and the three below ignore their argument and always return false.
     */
    @Override
    public boolean supports(AbstractAction action) {
        return false;
    }

	@Override
	public boolean contradicts(AbstractAction action) {
		return false;
	}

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
        // The prompt is serialized with its own value writer so Prompt.VALUE_READER can rebuild
        // it.
        out.writeElement("prompt", prompt, Prompt.VALUE_WRITER);
    }
}
