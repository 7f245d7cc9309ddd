package org.ellatec.common;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.config.ConfigurableAlg;
import org.ellatec.data.Dataset;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * Interface for "data module" objects in the analysis assistant framework. A data module represents a unit of work which takes data as 
 * input, processes it in some way, and outputs the result.  Data modules can be of various types, such as for 
 * loading\exporting data from external sources, applying transformations to modify data, or computing statistics. 
 * Processing ranges from very simple to relatively complex.  Each module should be designed and implemented with 
 * the idea that its functionality is an isolated unit of analysis.  This allows flexible ordering and configuration
 * of analysis networks in order to generate automated applications targeting specific (often complex) tasks.  To
 * simplify development and reduce duplication, the "common" module provides the basis for building data modules, and
 * contains a set of basic implemented modules itself.
 * 
 * <p>Each data modules has in-ports and out-ports for receiving and emitting data.  The ports are defined using the
 * ModulePort family of classes, and each port has a name and data type.  Ports may be considered optional to allow
 * no data connection, or may be required to establish a connection and have data present.  In-ports can be linked to
 * out-ports with compatible data types to connect the processing of modules.  Modules can have an arbitrary number
 * of inputs and outputs, and any out-port can be linked with any other module's in-port as long as the data type of
 * the target in-port is a base class of the source out-port.  Thus, in-port/out-port linking can be considered
 * polymorphically.  Links can also be removed as necessary, and out-ports can link to multiple compatible in-ports.
 * Many modules have a default in/out port which is the most likely connection point for data flows.</p> 
 * 
 * <p>Data modules also tend to have parameters which can be set to configure their operations.  These parameters
 * are stored using the Configuration class, allowing for easy reading from and writing to XML formatted files.</p>
 * 
 * @see ModulePort
 * @see ModuleInputPort
 * @see ModuleOutputPort
 * @see Configuration
 * 
 */
public interface DataModule extends ConfigurableAlg {

	/** This will set the configuration parameters and run the module itself. */
	public Boolean run(Configuration config) throws ELLATECException;

	/** This runs the module.  The configuration must have been set. */
	public Boolean run() throws ELLATECException;
			
	/**
	 * Counts ports, not connections. An in-port with no link still counts.
	 */
	public Integer getNumPortsIn() throws ELLATECException;
	
	public Integer getNumPortsOut() throws ELLATECException;
	
	/**
	 * In AbstractDataModule this returns the module's own set, not a copy.
	 */
	public Collection<ModuleOutputPort> getPortsOut() throws ELLATECException;
	
	/**
	 * In AbstractDataModule the keys are fully qualified "module.port" names, not bare port names.
	 */
	public Map<String,ModuleOutputPort> getPortsOutMap() throws ELLATECException;

	/**
	 * Returns ModuleInputPort objects. The deprecated analysis interfaces return port names under
	 * the same method name.
	 */
	public Collection<ModuleInputPort> getPortsIn() throws ELLATECException;
	
	public Map<String,ModuleInputPort> getPortsInMap() throws ELLATECException;
	
	/**
	 * These deprecated accessors handle only ports that carry a Dataset. Ports of other types are
	 * skipped rather than reported.
	 */
	@Deprecated
	public Map<String,Dataset> getAllOutput() throws ELLATECException;

	@Deprecated
	public Dataset getOutput(String port) throws ELLATECException;
	
	@Deprecated
	public void setAllInput(Map<String,Dataset> inMap) throws ELLATECException;
	
	@Deprecated
	public void setInput(String port, Dataset data) throws ELLATECException;
	
	/**
	 * Callers must handle null, since a module need not have a default port.
	 */
	public ModuleInputPort getDefInPort(); //default in-port is null if there is none
	
	public String getDefInPortName(); //default in-port is null if there is none
	
	public ModuleOutputPort getDefOutPort(); //default out-port is null if there is none
	
	public String getDefOutPortName(); //default out-port is null if there is none

	/**
	 * In AbstractDataModule an in-port is preferred over an out-port with the same name, and an
	 * unknown name returns null.
	 */
	public ModulePort getPortByName(String portName) throws ELLATECException;

	/** Set the instance name of the module */
	public void setName(String name);

	/** Get the instance name of the module. */
	public String getName();
	
	/** Get the default name of the module, which is set by the implemented class. */
	public String getDefName();
	
	/** Get a string containing a descript of the module, of the format "DESCRIPTION[paramName:paramValue;paramName:paramValue]" 
	 * where the space delimiters (;) can be replaced by using the appropriate static member DEFStrParamSep in AbstractDataModule.
	 * 
	 * It is recomended to implement some wrapper class and make a static call to this function to allow usage without an
	 * instantiation of the module.
	 * 
	 */
	public String getDescription();	
}
