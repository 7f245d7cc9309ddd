/*
 * Holds an ordered chain of causal links and renders it as text; the constructor does not check
 * that links connect, which isValidPath reports separately.
 */
package org.ellatec.bettysbrain.util.reasoning;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.ellatec.bettysbrain.util.models.CausalLink;

public class CausalPath {
	private final ImmutableList<CausalLink> links;

	public CausalPath(List<CausalLink> relationships) {
		// copyOf takes an unmodifiable copy, so later changes to the caller's list do not affect
		// this path, and getCausalLinks returns a list callers cannot modify.
		this.links = ImmutableList.copyOf(relationships);
	}
	
	/**
	 * Is this a connected path?
	 * The path must contain at least one link, and the target of each link
	 * must be the source of the link that follows it.
	 */
	public boolean isValidPath() {
		boolean result = true;
		if (this.links.size() <= 0) {
			result = false;
		} else if (this.links.size() > 1) {
			for (int i = 0; i < links.size() - 1; i++) {
				// Links are matched by entity id here, whereas equals compares names. There is no
				// early exit; once result is false it stays false.
				if (!links.get(i).getTarget().getId().equals(links.get(i + 1).getSource().getId())) {
					result = false;
				}
			}
		}
		return result;
	}
	
	public int length() {
		return links.size();
	}
	
	public CausalLink getCausalLink(int index) {
		return links.get(index);
	}
	
	public List<CausalLink> getCausalLinks() {
		return links;
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		for (CausalLink r: links) {
			s.append(r.getSource().getName());
			s.append(" -( " + r.getSign().toSignString() + " )-> ");
		}
		// Each link adds only its source name, so the final target is appended here; A to B to C
		// prints three names. An empty path throws IndexOutOfBoundsException.
		s.append(links.get(links.size() - 1).getTarget().getName());
		return s.toString();
	}
	
	public String toWordString() {
		StringBuilder s = new StringBuilder();
		for (CausalLink r: links) {
			s.append(r.getSource().getName());
			s.append(" to ");
		}
		s.append(links.get(links.size() - 1).getTarget().getName());
		return s.toString();
	}
	
	/**
	 * Overloads rather than overrides equals, so List.contains and similar calls still use
	 * identity.
	 */
	public boolean equals(CausalPath otherPath) {
		if (this.length() == otherPath.length()) {
			for (int i = 0; i < this.length(); i++) {
				if (!getCausalLink(i).hasSameSourceNameTargetNameSignAs(otherPath.getCausalLink(i))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
}
