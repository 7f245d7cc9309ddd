/*
 * Defines the events published when the mini flowline UI moves between steps. BaseEvent holds a
 * non-null flowline snapshot and writes it as a "flowline" element after the ActivityEvent data.
 * Each navigation event adds one step index, written and read as "step-index". As in the full
 * flowline protocol, each reading constructor reads the same names that writeXml writes.
 */
package org.belritia.caile.modules.flowline.protocols;

import com.google.common.base.Preconditions;

import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.ActivityEvent;
import org.belritia.caile.modules.flowline.models.FLData;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class MiniFlowLineUpdateProtocol {
	/**
	 * The private constructor stops instances from being created; the outer class only groups the
	 * nested event types.
	 */
	private MiniFlowLineUpdateProtocol() {}
	
	public static abstract class BaseEvent extends ActivityEvent {
		public final FLData flowline;
		
		public BaseEvent(Activity activity, Agent actor, FLData flowline) {
			super(activity, actor);
			// checkNotNull rejects a null flowline when the event is built from live objects; the
			// XML constructor does not repeat this check.
			this.flowline = Preconditions.checkNotNull(flowline);
		}
		
		public BaseEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);
			// This element is named "flowline", not the "flow-line" used by
			// FlowLineUpdateProtocol.BaseEvent, so the two base classes do not read each other's
			// XML.
			this.flowline = in.readElement("flowline", FLData.VALUE_READER);
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("flowline", this.flowline, FLData.VALUE_WRITER);
		}
	}
	
	/**
	 * Fired when the UI shows the next step in an MFL process.
	 */
	public static class NextStepShown extends BaseEvent {
		/**
		 * The index of the step the UI moved forward to, stored as given with no range check.
		 */
		public final int stepIndex;
		
		public NextStepShown(Activity activity, Agent actor, FLData flowline, int stepIndex) {
			super(activity, actor, flowline);
			this.stepIndex = stepIndex;
		}
		
		public NextStepShown(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);
			this.stepIndex = in.readIntegerElement("step-index");
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("step-index", this.stepIndex);
		}
	}
	
	/**
	 * Fired when the UI shows the previous step in an MFL process.
	 */
	public static class PreviousStepShown extends BaseEvent {
		/**
		 * The index of the step the UI moved back to, stored as given with no range check.
		 */
		public final int stepIndex;
		
		public PreviousStepShown(Activity activity, Agent actor, FLData flowline, int stepIndex) {
			super(activity, actor, flowline);
			this.stepIndex = stepIndex;
		}
		
		public PreviousStepShown(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);
			this.stepIndex = in.readIntegerElement("step-index");
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("step-index", this.stepIndex);
		}
	}
}
