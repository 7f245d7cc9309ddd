/*
 * Maps each Skill to a numeric estimate and derives three things from it: a total, a per-set mean
 * and, through Proficiency.ofScore, a level. It also round-trips the estimates through XML. A new
 * instance starts with an empty map, whereas readXml puts an entry for every Skill.
 */
package org.belritia.apps.bettysbrain.models;

import com.google.common.collect.Maps;

import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class SkillEstimates {
	/**
	 * Public and mutable, and callers fill it directly; a skill has no entry until one is put.
	 */
	public Map<Skill, Double> skillEstimates = Maps.newHashMap();
	
	/**
	 * Adds whatever entries exist, so an empty map gives 0.
	 */
	public double summedSkillLevels() {
		double sum = 0;
		for (Skill s : skillEstimates.keySet())
			sum += skillEstimates.get(s);
		return sum;
	}
	
	/**
	 * Mean over the given set; for example, {0.2, 0.4, 0.9} gives 1.5 / 3 = 0.5. An empty set
	 * gives 0.0 / 0, which is NaN. A skill with no entry makes get return null, and unboxing that
	 * null throws NullPointerException.
	 */
	public double skillSetScore(Set<Skill> skillSet) {
		double sum = 0;
		for (Skill skill : skillSet)
			sum += skillEstimates.get(skill);
		
		return sum / skillSet.size();
	}
	
	public Proficiency skillSetProficiency(Set<Skill> skillSet) {
		return Proficiency.ofScore(skillSetScore(skillSet));
	}
	
	/**
	 * Visits every Skill constant, not just the map's keys, and passes get's result even where
	 * there is no entry.
	 */
	public void writeXml(XmlWriter out) throws XMLStreamException {
		for (Skill skill : Skill.values()) {
			out.writeElement(skill.name(), skillEstimates.get(skill));
		}
	}
	
	public void writeXml(Writer out) throws XMLStreamException {
		// The root name must match the "skill-estimates" that readXml(Reader) expects.
		XmlWriter xmlOut = new XmlWriter(out, "skill-estimates");
		writeXml(xmlOut);
		xmlOut.close();
	}
	
	public static SkillEstimates readXml(XmlReader in) throws XMLStreamException {
		SkillEstimates estimates = new SkillEstimates();
		for (Skill skill : Skill.values()) {
			estimates.skillEstimates.put(skill, in.readDoubleElement(skill.name()));
		}
		return estimates;
	}
	
	public static SkillEstimates readXml(Reader in) throws XMLStreamException {
		XmlReader xmlIn = new XmlReader(in, "skill-estimates");
		SkillEstimates estimates = readXml(xmlIn);
		xmlIn.close();
		return estimates;
	}
	
	public static final XmlWriter.ValueWriter<SkillEstimates> VALUE_WRITER = new XmlWriter.ValueWriter<SkillEstimates>() {
		@Override
		public void writeXml(XmlWriter out, SkillEstimates estimates)
				throws XMLStreamException {
			estimates.writeXml(out);
		}
	};
	
	public static final XmlReader.ValueReader<SkillEstimates> VALUE_READER = new XmlReader.ValueReader<SkillEstimates>() {
		@Override
		public SkillEstimates readXml(XmlReader in) throws XMLStreamException {
			return SkillEstimates.readXml(in);
		}
	};
}
