package org.ellatec.common;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.ellatec.data.Dataset;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * Abstract class for data modules as described in the DataModule interface.
 * 
 * @see DataModule
 * 
 */
public abstract class AbstractDataModule implements DataModule {
	/**
	 * Both port sets are HashSets, so iteration order is unspecified. The name maps and checks
	 * built from them follow that order.
	 */
	protected HashSet<ModuleInputPort> inPorts = new HashSet<ModuleInputPort>();
	protected HashSet<ModuleOutputPort> outPorts = new HashSet<ModuleOutputPort>();
	protected Configuration config = null;
	protected String name = null;

	/* Default values for parse/format strings/characters */
	public static final String DEFStrTrue = "TRUE"; // string to represent "true" value without quotes
	public static final String DEFStrFalse = "FALSE"; // string to represent "false" value without quotes

	public static final String DEFStrMarkDelim = "-"; // mark delimiter to hold marks in formatted string, without quotes
	public static final String DEFStrColDelim = ","; // collective delimiter to hold items in formatted string, without quotes
    public static final String DEFStrEvDelim = ";"; // event delimiter to hold mark patterns in formatted string, without quotes
    public static final String DEFStrPtrnEvDelim = " -> "; // pattern event delimiter to hold events in formatted string, without quotes
    public static final String DEFStrItemDelim = ":"; // item delimiter to hold key/value parts in formatted string, without quotes
    public static final String DEFStrItemDimDelim = "."; // item delimiter between dimensions within a dimensional key, without quotes
    public static final String DEFStrItemsGrpLeft = ""; // group delimiter left of formatted items, without quotes
    public static final String DEFStrItemsGrpRight = ""; // group delimiter right of formatted items, without quotes
    public static final String DEFStrMetaDelim = "|"; // delimiter to hold metadata in formatted string following an item list 
    public static final String DEFStrParamSep = "; "; // parameter separator for module descriptions, without quotes, along with trailing space


	/**
	 * Called by run() after setConfig and before runAlg, so values left over from an earlier run
	 * are cleared before the next one starts.
	 */
	protected abstract void resetState();

	protected abstract Boolean runAlg() throws ELLATECException;

	/**
	 * A null config keeps the current configuration and just reruns. Final, so subclasses change
	 * behaviour only through resetState and runAlg.
	 */
	public final Boolean run(Configuration config) throws ELLATECException {
		if(config != null) { //config has been changed
			setConfig(config); //newly set config will be handled by run()
		}
		return run();
	}

	/**
	 * The order is fixed: configuration setup, then state reset, then the algorithm. runAlg always
	 * sees freshly reset state, even when the module is run repeatedly.
	 */
	public final Boolean run() throws ELLATECException {
		setConfig(this.config); //handles checking/setup of newly added config and reset status flags
		resetState(); //clear state variables etc. before running
		return runAlg(); //call run implementation
	}

	public Configuration getConfig() {
		return config;
	}

	public Integer getNumPortsIn() throws ELLATECException {
		return inPorts.size();
	}

	public Integer getNumPortsOut() throws ELLATECException {
		return outPorts.size();
	}

	public Collection<ModuleOutputPort> getPortsOut() throws ELLATECException {
		// Returns the module's own set rather than a copy, so adding or removing through it
		// changes the module's ports.
		return outPorts;
	}

	/**
	 * Builds a new map on each call, keyed by the fully qualified name "module.port". Renaming the
	 * module changes every key. If two ports share a name, the one iterated last wins.
	 */
	public Map<String, ModuleOutputPort> getPortsOutMap() throws ELLATECException {
		HashMap<String, ModuleOutputPort> portMap = new HashMap<String, ModuleOutputPort>();
		for(ModuleOutputPort curPort : outPorts) {
			portMap.put(curPort.getName(), curPort);
		}
		return portMap;
	}

	public Collection<ModuleInputPort> getPortsIn() throws ELLATECException {
		return inPorts;
	}

	public Map<String, ModuleInputPort> getPortsInMap() throws ELLATECException {
		HashMap<String, ModuleInputPort> portMap = new HashMap<String, ModuleInputPort>();
		for(ModuleInputPort curPort : inPorts) {
			portMap.put(curPort.getName(), curPort);
		}
		return portMap;
	}

	@Deprecated
	public Map<String, Dataset> getAllOutput() throws ELLATECException {
		HashMap<String, Dataset> outData = new HashMap<String, Dataset>();
		for(ModuleOutputPort curPort : outPorts) {
			if (Dataset.class.isAssignableFrom(curPort.getDataClass())) {
				outData.put(curPort.getName(), (Dataset) curPort.getData());
			}
		}
		return outData;
	}

	@Deprecated
	public Dataset getOutput(String port) throws ELLATECException {
		// The lookup key is the fully qualified name, so a bare port name without the module
		// prefix finds nothing and returns null.
		ModuleOutputPort curPort = getPortsOutMap().get(port);
		if(curPort==null) {
			return null; //random port name that is not recognized, won't complain
		}
		if (Dataset.class.isAssignableFrom(curPort.getDataClass())) {
			return (Dataset) curPort.getData();
		}
		return null;
	}

	@Deprecated
	public void setAllInput(Map<String, Dataset> inMap) throws ELLATECException {
		for (String curKey : inMap.keySet()) {
			// The port map is rebuilt for every key. Keys that match no port are skipped silently.
			ModuleInputPort curPort = getPortsInMap().get(curKey);
			if (curPort != null && curPort.getDataClass().isAssignableFrom(Dataset.class)) { //ignore random keys
				curPort.setData(inMap.get(curKey));
			}
		}
	}
	
	@Deprecated
	public void setInput(String port, Dataset data) throws ELLATECException {
		ModuleInputPort curPort = getPortsInMap().get(port);
		if (curPort != null && curPort.getDataClass().isAssignableFrom(Dataset.class)) { //ignore random keys
			curPort.setData(data);
		}
	}

	/**
	 * In-ports are searched first, so an out-port with the same qualified name is never returned.
	 */
	public ModulePort getPortByName(String portName) throws ELLATECException {
		ModulePort port = null;
		port = getPortsInMap().get(portName);
		if(port==null) {
			port = getPortsOutMap().get(portName);
		}
		return port;
	}

	public String getDefInPortName() {
		if(getDefInPort() != null) {
			return getDefInPort().getName();
		}
		return null;
	}

	public String getDefOutPortName() {
		if(getDefOutPort() != null) {
			return getDefOutPort().getName();
		}
		return null;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * A null or empty instance name falls back to the class's simple name. That fallback also
	 * becomes the module prefix of every port name.
	 */
	public String getName() {
		if(name==null || name.isEmpty()) {
			return getDefName();
		} else {
			return name;
		}
	}
	
	public String getDefName() {
		return this.getClass().getSimpleName();
	}
	
	/**
	 * Checks every port instead of stopping at the first gap, so each missing input gets its own
	 * warning. Optional ports never fail. With no in-ports the result is true. hasData on an
	 * in-port refreshes its data from the connected out-port.
	 */
	public boolean checkInputs() {
		boolean hasAllData = true;
		for(ModuleInputPort curPort : inPorts) {		
			if(curPort.isRequired() && !curPort.hasData()) {
				ModuleOutputPort conPort = curPort.getConnectedPort();
				String conPortName = "NONE";
				if(conPort != null) {
					conPortName = conPort.getName();
				}
				Debug.println("WARNING " + getName() + "(" + getDefName() + ") module has a required input port (" + curPort.getPortName() +
						") connected to port (" + conPortName + ") with no data available.", Debug.quietLevel);
				hasAllData = false;
			}
		}
		return hasAllData;
	}
	
	/**
	 * Same rules as checkInputs, applied to out-ports after a run. Only directly assigned data
	 * counts here.
	 */
	public boolean checkOutputs() {
		boolean hasAllData = true;
		for(ModuleOutputPort curPort : outPorts) {		
			if(curPort.isRequired() && !curPort.hasData()) {
				Debug.println("WARNING " + getName() + "(" + getDefName() + ") module did not produce output on port (" + 
						curPort.getPortName() + ").", Debug.quietLevel);
				hasAllData = false;
			}
		}
		return hasAllData;
	}
	
	/**
	 * Returns an empty string, not null, so callers can concatenate it without a null check.
	 */
	public String getDescription() {
		//returns empty; specific modules should override with specific descriptions
		return "";
	}
}
