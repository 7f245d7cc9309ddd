package org.ellatec.common;

import java.io.IOException;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.config.ConfigurableAlg;
import org.ellatec.data.Dataset;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * <pre>
 * Objects implementing this interface will take two Datasets as input and analyze them in some manner.  Both Datasets pass
 * from analysis step to analysis step - meaning each could have gone through an arbitrary number of steps before reaching this one.
 * The DataAnalysisDual modules are listed as tags within the XML metadata files.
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
public interface DataAnalysisDual extends ConfigurableAlg {
	
	/**
	 * The two datasets are positional. Which role data1 and data2 play is left to each
	 * implementation, so callers must pass them in that order.
	 */
	void analyzeData(Dataset data1,Dataset data2,Configuration config) throws ELLATECException, IOException;

	/**
	 * Takes no Configuration, so any parameters must come from configuration supplied some other
	 * way. Its getPortsIn returns List<String>, which clashes with DataModule.getPortsIn in the
	 * same class.
	 */
	void analyzeData(Dataset data1,Dataset data2) throws ELLATECException, IOException;
	
	/**
	 * In case multiple datasets need to be input with an analysis step, this can be indicated in the metadata for
	 * this analysis.  These inputs can be retrieved simply as a list the names (which are in the XML metadata for
	 * the analysis).
	 * 
	 * @return a list of port names indicating the names of all inputs
	 */	
	List<String> getPortsIn() throws ELLATECException;
	
	/**
	 * Set the ports for this analysis step.  Port names should not contain "*"s unless they are collective.  Inserted collective ports
	 * must be in list form so they can later be identified and processed while dropping any existing collective port settings.  Port names
	 * should be fully qualified with namespace names where applicable.
	 * 
	 * @param portNames - a list of fully qualified input port names, which may contain "*"s
	 */
	void setPortsIn(List<String> portNames) throws ELLATECException;
	
	/**
	 * Add a port name to the existing list of input port names.  Port names should not contain "*"s.
	 */
	void addPortIn(String portName) throws ELLATECException;
}
