/*
 * Records the last causal link deleted in one causal-map activity and posts it, as XML, on the
 * owning agent's blackboard. The bus handler stores the link and raises a flag, and the next sense
 * call consumes that flag. If several deletions arrive between two sense calls, only the last one
 * is posted. initialize must run before any event or sense call, since it creates the flag.
 */
package org.belritia.apps.bettysbrain.agents.sensors.causalmap;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;

import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.AbstractEventSensor;
import org.belritia.caile.agentkit.memory.BlackboardWriter;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol;
import org.belritia.caile.services.EventBusService;

public class LastDeletedLink extends AbstractEventSensor {

	public static final String DELETED_LINK_KEY = "deleted-link-key";
	private final Activity causalMapActivity;
	private AtomicBoolean newDeletedLink;
	private CausalLink lastDeletedLink;
	private final String namespace;

	public LastDeletedLink(EventBusService bus, Activity causalMapActivity, Agent owner) {
		super(bus);
		this.causalMapActivity = causalMapActivity;
		this.namespace = getNamespaceFor(owner);
	}
	
	@Override
	public void initialize() {
		super.initialize();
		this.newDeletedLink = new AtomicBoolean(false);
	}

	@Override
	public void sense(BlackboardWriter nextState) {
		
		// Reading and clearing the flag in one step means each deletion is written at most once.
		// Without new data the key is removed, so a value lasts for a single sense cycle.
		if (newDeletedLink.compareAndSet(true, false)) {
			try {
				StringWriter writer = new StringWriter();
				this.lastDeletedLink.writeXml(writer);
				nextState.set(namespace, DELETED_LINK_KEY, writer.toString());

			} catch (XMLStreamException e) {
				// Rethrows the XML failure wrapped in an unchecked exception, and the flag stays
				// cleared.
				Throwables.propagate(e);
			}
		} else {
			// default: clear the key
			nextState.remove(namespace, DELETED_LINK_KEY);
		}
	}

	public static String getNamespaceFor(Agent agent) {
		// A role whose text is R gives the namespace R:causal-map-sensor.
		return Joiner.on(":").join(agent.getRole(), "causal-map-sensor");
	}

	@Subscribe
	public void handleCausalLinkDeletedEvent(CausalMapUpdateProtocol.CausalLinkDeletedEvent e) {
		// Deletions from other activities on the same bus are ignored.
		if (!e.getActivity().equals(causalMapActivity)) {
			return;
		}
		lastDeletedLink = e.getCausalLink();
		newDeletedLink.compareAndSet(false, true);
	}

}
