/*
 * Pairs a submitted causal map with the UUID of the problem it answers, which CausalMapQuizProblem
 * checks before grading. It serializes as a map element followed by a problem-id element, and the
 * Reader and Writer overloads wrap these in a reading-problem-solution root element.
 */
package org.belritia.caile.modules.causalmapquiztutorial.models;

import java.io.Reader;
import java.io.Writer;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CausalMapQuizProblemSolution
{
	private final CausalMap map;
	private final UUID problemId;
	
	public CausalMapQuizProblemSolution(CausalMap map, UUID problemId)
	{
		this.map = map;
		this.problemId = problemId;
	}
	
	public CausalMap getMap()
	{
		return map;
	}
	
	public UUID getProblemId()
	{
		return problemId;
	}
	
	/**
	 * Reads map before problem-id, the order writeXml emits; a malformed id string makes
	 * UUID.fromString throw IllegalArgumentException.
	 */
	public static CausalMapQuizProblemSolution readXml(XmlReader in) throws XMLStreamException
	{
		CausalMap map = in.readElement("map", CausalMap.VALUE_READER);
		UUID problemId = UUID.fromString(in.readStringElement("problem-id"));
		
		return new CausalMapQuizProblemSolution(map, problemId);
	}
	
	public static CausalMapQuizProblemSolution readXml(Reader in) throws XMLStreamException
	{
		// The root name has to equal the one in writeXml(Writer) for a written solution to be read
		// back.
		XmlReader xmlIn = new XmlReader(in, "reading-problem-solution");
		CausalMapQuizProblemSolution solution = readXml(xmlIn);
		xmlIn.close();
		return solution;
	}
	
	/**
	 * Lets a solution appear as a nested element value in larger XmlReader documents.
	 */
	public static final XmlReader.ValueReader<CausalMapQuizProblemSolution> VALUE_READER = new XmlReader.ValueReader<CausalMapQuizProblemSolution>()
	{
		public CausalMapQuizProblemSolution readXml(XmlReader in) throws XMLStreamException
		{
			return CausalMapQuizProblemSolution.readXml(in);
		}
	};
	
	public void writeXml(XmlWriter out) throws XMLStreamException
	{
		out.writeElement("map", map, CausalMap.VALUE_WRITER);
		out.writeElement("problem-id", problemId.toString());
	}
	
	public void writeXml(Writer out) throws XMLStreamException
	{
		XmlWriter xmlOut = new XmlWriter(out, "reading-problem-solution");
		writeXml(xmlOut);
		xmlOut.close();
	}
	
	public static final XmlWriter.ValueWriter<CausalMapQuizProblemSolution> VALUE_WRITER = new XmlWriter.ValueWriter<CausalMapQuizProblemSolution>()
	{
		public void writeXml(XmlWriter out, CausalMapQuizProblemSolution solution) throws XMLStreamException
		{
			solution.writeXml(out);
		}
	};
}
