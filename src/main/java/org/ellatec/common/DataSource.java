package org.ellatec.common;

import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.config.ConfigurableAlg;
import org.ellatec.data.Dataset;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * <pre>
 * Objects implementing this interface will return a Dataset on demand from some source.
 * The DataSource modules are listed as under the loadEvents tag within the XML metadata files.
 * 
 * Classes implementing this interface should:
 * 	- be a direct instantiation (no parameters are passed to the constructor)
 * 	- check the required AAPatamterSets (if any) to make sure all required parameter values have been provided. 
 * </pre>
 * 
 * @see AAParameterSet
 * @see ExecuteWorkflow
 * 
 */
@Deprecated
public interface DataSource extends ConfigurableAlg {
	
	/**
	 * Takes the Configuration with the call. Unlike the other deprecated interfaces, this one
	 * lists output port names rather than input names.
	 */
	public Dataset getData(Configuration config) throws ELLATECException;
	
	/**
	 * Takes no Configuration, so any parameters must come from configuration supplied some other
	 * way before the call.
	 */
	public Dataset getData() throws ELLATECException;
	
	/**
	 * In case multiple outputs are generated, this can be indicated in the metadata for
	 * this analysis.  These outputs can be retrieved simply as a list the names (which are in the XML metadata for
	 * the analysis).
	 * 
	 * @return a list of port names indicating the names of all outputs
	 */	
	List<String> getPortsOut() throws ELLATECException;
	
	/**
	 * Set the ports for this analysis step.  Port names should not contain "*"s unless they are collective.  Inserted collective ports
	 * must be in list form so they can later be identified and processed while dropping any existing collective port settings.  Port names
	 * should be fully qualified with namespace names where applicable.
	 * 
	 * @param portNames - a list of fully qualified output port names, which may contain "*"s
	 */
	void setPortsOut(List<String> portNames) throws ELLATECException;
	
	/**
	 * Add a port name to the existing list of output port names.  Port names should not contain "*"s.
	 */
	void addPortOut(String portName) throws ELLATECException;

}
