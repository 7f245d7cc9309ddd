/*
 * Records feedback that sorts causal links into proven correct, maybe wrong and proven incorrect,
 * and judges other learner actions against it. supports and contradicts dispatch on the concrete
 * action type and reduce each case to membership tests on the three lists. A link matches a listed
 * one when hasSameSourceNameTargetNameSignAs holds, so a different link object with the same
 * endpoints and sign counts as listed. Both set-based checks answer false. The three lists are
 * fixed at construction and go to and from XML in one shared order.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class LinkCorrectnessFeedbackAction extends AbstractAction {

	/**
	 * Guava's ImmutableList.copyOf copies the caller's lists, so later changes to those lists do
	 * not change what this action judges by; a null list or element throws NullPointerException.
	 */
	public final ImmutableList<CausalLink> linksProvenCorrect;
	public final ImmutableList<CausalLink> linksProvenMaybeWrong;
	public final ImmutableList<CausalLink> linksProvenIncorrect;
	
	public LinkCorrectnessFeedbackAction(DateTime time, Agent actor,
			BehaviorUtils utils,
			List<CausalLink> linksProvenCorrect,
			List<CausalLink> linksProvenMaybeWrong,
			List<CausalLink> linksProvenIncorrect) {
		// The same time is passed as both start and end, and effectiveness is NA.
		super(time, time, actor, Effectiveness.NA, utils);
		this.linksProvenCorrect = ImmutableList.copyOf(linksProvenCorrect);
		this.linksProvenMaybeWrong = ImmutableList.copyOf(linksProvenMaybeWrong);
		this.linksProvenIncorrect = ImmutableList.copyOf(linksProvenIncorrect);
	}
	
	/**
	 * Read an action from an XML stream.
	 * <p>Careful!  This method doesn't know how to read every
	 * kind of action.  You have to know that the element being
	 * parsed is the right kind.
	 */
	public LinkCorrectnessFeedbackAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
		// The common fields are read first, then the three collections in the same order writeXml
		// emits them; any other order would misread the stream.
		super(in, utils);
		this.linksProvenCorrect = ImmutableList.copyOf(in.readCollectionElement("links-proven-correct", "link", CausalLink.VALUE_READER));
		this.linksProvenMaybeWrong = ImmutableList.copyOf(in.readCollectionElement("links-proven-maybe-wrong", "link", CausalLink.VALUE_READER));
		this.linksProvenIncorrect = ImmutableList.copyOf(in.readCollectionElement("links-proven-incorrect", "link", CausalLink.VALUE_READER));
	}

	@Override
	public String toString() {
		// Builds one tab-indented line per link, correct first, then maybe-wrong, then wrong; with
		// all lists empty only the heading is returned.
		String s = "Link Correctness Feedback Delivered";
		for (CausalLink l : linksProvenCorrect) {
			s += "\n\tPROVEN CORRECT: " + l.getSource().getName() + " (" +
			l.getSign().toSignString() + ") " + l.getTarget().getName();
		}
		for (CausalLink l : linksProvenMaybeWrong) {
			s += "\n\tPROVEN MAYBE-WRONG: " + l.getSource().getName() + " (" +
			l.getSign().toSignString() + ") " + l.getTarget().getName();
		}
		for (CausalLink l : linksProvenIncorrect) {
			s += "\n\tPROVEN WRONG: " + l.getSource().getName() + " (" +
			l.getSign().toSignString() + ") " + l.getTarget().getName();
		}
		return s;
	}

	@Override
	public boolean supports(AbstractAction action) {
		// Each branch asks whether the action agrees with the feedback: adding or marking a link
		// correct needs it proven correct, removing or doubting it needs it proven incorrect or
		// maybe wrong.
		if (action instanceof AddCausalLinkAction) {
			CausalLink addedLink = ((AddCausalLinkAction)action).getLink();
			return this.provesLinkCorrect(addedLink);
		} else if (action instanceof ChangeCausalLinkSignAction) {
			CausalLink addedLink = ((ChangeCausalLinkSignAction)action).getLink();
			CausalLink.Sign oldSign = ((ChangeCausalLinkSignAction)action).getOldSign();
			// Rebuilds the link as it was before the sign change. For a change from A (+) B to A
			// (-) B, support holds if A (-) B is proven correct or A (+) B is proven incorrect or
			// maybe wrong.
			CausalLink deletedLink = CausalLink.builder(addedLink)
				.setSign(oldSign)
				.build();
			return this.provesLinkCorrect(addedLink) ||
				this.provesLinkIncorrectOrMaybeWrong(deletedLink);
		} else if (action instanceof ClearCausalLinkCorrectnessMarkAction) {
			return this.provesLinkIncorrectOrMaybeWrong(
				((ClearCausalLinkCorrectnessMarkAction)action).getLink());
		} else if (action instanceof ClearCausalLinkMaybeWrongMarkAction) {
			// Clearing a maybe-wrong mark is backed once feedback has settled the link either way,
			// correct or incorrect.
			return this.provesLinkCorrectOrIncorrect(
				((ClearCausalLinkMaybeWrongMarkAction)action).getLink());
		} else if (action instanceof DeleteCausalLinkAction) {
			return this.provesLinkIncorrectOrMaybeWrong(
				((DeleteCausalLinkAction)action).getLink());
		} else if (action instanceof DeleteEntityAction) {
			return supportsDeleteEntityAction((DeleteEntityAction)action);
		} else if (action instanceof MarkCausalLinkCorrectAction) {
			return this.provesLinkCorrect(
				((MarkCausalLinkCorrectAction)action).getLink());
		} else if (action instanceof MarkCausalLinkMaybeWrongAction) {
			return this.provesLinkMaybeWrong(
				((MarkCausalLinkMaybeWrongAction)action).getLink());
		} else if (action instanceof ViewPageAction) {
			return supportsViewPageAction((ViewPageAction)action);
		} else {
			return false;
		}
	}

	/**
	 * Collects the endpoints of every maybe-wrong and incorrect link; correct links play no part.
	 * If a page shows an entity named like one of them, the view counts as support, for example
	 * reading a page about B after A (+) B was proven wrong.
	 */
	private boolean supportsViewPageAction(ViewPageAction action) {
		Set<Entity> entities = Sets.newHashSet();
		for (CausalLink link : linksProvenMaybeWrong) {
			entities.add(link.getSource());
			entities.add(link.getTarget());
		}
		for (CausalLink link : linksProvenIncorrect) {
			entities.add(link.getSource());
			entities.add(link.getTarget());
		}
		
		Set<Entity> entitiesFromPage = 
			utils.resourcesMetaData.entitiesOnTextPage(action.getPageId());
		
		for (Entity entityFromPage : entitiesFromPage) {
			for (Entity entity : entities) {
				// Entities are matched by name, not by object identity.
				if (entityFromPage.getName().equals(entity.getName())) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Linear scan; an empty list always yields false.
	 */
	private boolean provesLinkCorrect(CausalLink link) {
		for (CausalLink c : this.linksProvenCorrect) {
			if (c.hasSameSourceNameTargetNameSignAs(link)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean provesLinkMaybeWrong(CausalLink link) {
		for (CausalLink c : this.linksProvenMaybeWrong) {
			if (c.hasSameSourceNameTargetNameSignAs(link)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean provesLinkIncorrect(CausalLink link) {
		for (CausalLink c : this.linksProvenIncorrect) {
			if (c.hasSameSourceNameTargetNameSignAs(link)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean provesLinkIncorrectOrMaybeWrong(CausalLink link) {
		return provesLinkIncorrect(link) || provesLinkMaybeWrong(link);
	}
	
	private boolean provesLinkCorrectOrIncorrect(CausalLink link) {
		return provesLinkCorrect(link) || provesLinkIncorrect(link);
	}
	
	private boolean supportsDeleteEntityAction(DeleteEntityAction action) {
		// A deletion that removed no links gives no support; otherwise every removed link must be
		// proven incorrect or maybe wrong, and one link outside those lists makes the result
		// false.
		if (action.getDeletedLinks().size() == 0) {
			return false;
		}
		
		for (CausalLink link : action.getDeletedLinks()) {
			if (!provesLinkIncorrectOrMaybeWrong(link)) {
				return false;
			}
		}
		
		return true;
	}

	@Override
	public boolean contradicts(AbstractAction action) {
		if (action instanceof AddCausalLinkAction) {
			CausalLink addedLink = ((AddCausalLinkAction)action).getLink();
			return this.provesLinkIncorrect(addedLink);
		} else if (action instanceof ChangeCausalLinkSignAction) {
			CausalLink addedLink = ((ChangeCausalLinkSignAction)action).getLink();
			CausalLink.Sign oldSign = ((ChangeCausalLinkSignAction)action).getOldSign();
			CausalLink deletedLink = CausalLink.builder(addedLink)
				.setSign(oldSign)
				.build();
			// For A (+) B changed to A (-) B, this contradicts when the new link A (-) B is proven
			// incorrect or the dropped link A (+) B is proven correct.
			return this.provesLinkIncorrect(addedLink) ||
				this.provesLinkCorrect(deletedLink);
		} else if (action instanceof ClearCausalLinkCorrectnessMarkAction) {
			return this.provesLinkCorrect(
				((ClearCausalLinkCorrectnessMarkAction)action).getLink());
		} else if (action instanceof ClearCausalLinkMaybeWrongMarkAction) {
			return this.provesLinkMaybeWrong(
				((ClearCausalLinkMaybeWrongMarkAction)action).getLink());
		} else if (action instanceof DeleteCausalLinkAction) {
			return this.provesLinkCorrect(
				((DeleteCausalLinkAction)action).getLink());
		} else if (action instanceof DeleteEntityAction) {
			return contradictsDeleteEntityAction((DeleteEntityAction)action);
		} else if (action instanceof MarkCausalLinkCorrectAction) {
			// Marking a link correct contradicts feedback that doubted or rejected it.
			return this.provesLinkIncorrectOrMaybeWrong(
				((MarkCausalLinkCorrectAction)action).getLink());
		} else if (action instanceof MarkCausalLinkMaybeWrongAction) {
			return this.provesLinkCorrectOrIncorrect(
				((MarkCausalLinkMaybeWrongAction)action).getLink());
		} else {
			return false;
		}
	}
	
	private boolean contradictsDeleteEntityAction(DeleteEntityAction action) {
		if (action.getDeletedLinks().size() == 0) {
			return false;
		}
		
		for (CausalLink link : action.getDeletedLinks()) {
			// Unlike support, one removed link proven correct is enough to contradict; an empty
			// deletion contradicts nothing.
			if (this.provesLinkCorrect(link)) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public boolean isSupportedBy(Set<AbstractAction> actions) {
		// Returns false whatever the set holds, so no group of actions is treated as supporting or
		// contradicting this one.
		return false;
	}

	@Override
	public boolean isContradictedBy(Set<AbstractAction> actions) {
		return false;
	}

	@Override
	public void writeXml(XmlWriter out) throws XMLStreamException {
		// Collection order here must match the XML-reading constructor.
		super.writeXml(out);
		out.writeCollection(linksProvenCorrect, "links-proven-correct", "link", CausalLink.VALUE_WRITER);
		out.writeCollection(linksProvenMaybeWrong, "links-proven-maybe-wrong", "link", CausalLink.VALUE_WRITER);
		out.writeCollection(linksProvenIncorrect, "links-proven-incorrect", "link", CausalLink.VALUE_WRITER);
	}

}
