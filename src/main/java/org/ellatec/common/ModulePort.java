package org.ellatec.common;

import org.ellatec.datatools.utils.ELLATECException;

/**
 * Abstract class for input and output ports for the DataModule modules.  Objects are typed using the class type argument, 
 * and may have data of that type or a derived type attached.  In-ports can connect to only one out-port, and 
 * so both the input and the output port keep references to facilitate removal if necessary, and keep the connection 
 * active.  This class just identifies requirements for the input and output port classes of the modules.  
 * 
 * @see ModuleOutputPort 
 * @see ModuleInputPort
 * @see ModulePort
 * 
 */
public abstract class ModulePort {
	/**
	 * Joins module name and port name, e.g. module "Loader" and port "out" give "Loader.out".
	 */
	public final static String DEFNamespaceSep = "."; //separator for nested namespaces (namespace.port)

	/**
	 * Final and never null, so every type check can rely on it.
	 */
	private final Class<? extends Object> clazz; //type of object this port accepts
	protected Object data = null; //data stored in this port other than implicit connection data
	protected DataModule owner;
	protected String portName;
	protected boolean isRequired;

	public ModulePort(DataModule ownerModule, String portName, Class<? extends Object> type) { //this defaults to a required port
		this(ownerModule,portName,type,true);
	}
	
	/**
	 * Only the type is checked for null. A null owner surfaces later, when getName calls
	 * owner.getName().
	 */
	public ModulePort(DataModule ownerModule, String portName, Class<? extends Object> type, boolean isRequired) { 
		if(type == null) {
			throw new NullPointerException();
		}
		this.clazz = type;
		this.data = null;
		this.owner = ownerModule;
		this.portName = portName;
		this.isRequired = isRequired;
	}

	public boolean sameDataClassAs(Object obj) { //True if the argued object's class matches this port's class
		// Requires an exact class match, so a subclass instance or null gives false, though
		// setData would accept the subclass.
		if(obj != null && obj.getClass() == clazz) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isDataClass(Class<? extends Object> checkClass) { //True if the argued class matches this port's class
		// Identity of Class objects only; subclasses and superclasses do not match.
		if(checkClass == this.clazz) {
			return true;
		} else {
			return false;
		}
	}
	
	public Class<? extends Object> getDataClass(){  //accessor for convenience
		return clazz;
	}
	
	public String getName() {  //fully qualified namespace name for this port
		// Built on every call from the owner's current name, so it changes when the module is
		// renamed. Maps keyed by it go stale.
		return getModName() + DEFNamespaceSep + getPortName();
	}
	
	public boolean hasData() { //true if there is data connected to this port
		// On an in-port this goes through the overridden getData, which pulls from the connected
		// out-port.
		if(getData() != null) {
			return true;
		} else {
			return false;
		}
	}

	public void resetData() {  //removes any directly assigned data
		data = null;
	}
	
	public void setData(Object obj) throws ELLATECException {  //only for directly assigned data; null clears the data
		// Checks the runtime class, so subclass instances are accepted. Null always passes and
		// clears the data.
		if(obj == null || clazz.isAssignableFrom(obj.getClass())) {
			data = obj;		
		} else {
			throw new ELLATECException("Attempted to assign data of type (" + obj.getClass() + ") to port (" + getName() + 
					") of type (" + getDataClass() + ").");
		}
	}

	public Object getData() {  //returns last direct data set on this port, return null if none (overridden by in-port)
		return data;
	}
	
	public boolean isRequired() {  //whether this port should have data or not
		return isRequired;
	}

	public void setRequired(boolean req) {  //whether this port should have data or not
		this.isRequired = req;
	}

	public abstract boolean isInputPort(); 
	
	public abstract boolean isOutputPort(); 
	
	public abstract boolean makeConnection(ModulePort port); //manage non-direct data connections
	
	public abstract void removeConnection(ModulePort port); //remove non-direct data connections
	
	public abstract void removeAllConnections(); //remove all non-direct data connections

	public String getModName() { //retrieve the module name for this port
		// Throws if the owner is null.
		return owner.getName();
	}
	
	public String getPortName() { //retrieve just the port name for this port
		return portName;
	}
	
	public static boolean areLinkable(ModulePort port1, ModulePort port2) { //check if two ports are in and out, with compatible data classes
		// Argument order does not matter. Two in-ports or two out-ports are never linkable.
		if(port1.isInputPort() && ModuleInputPort.class.isAssignableFrom(port1.getClass())) {
			if(port2.isOutputPort() && ModuleOutputPort.class.isAssignableFrom(port2.getClass())) {
				return isValidLink((ModuleOutputPort)port2, (ModuleInputPort)port1);
			}
		} else if(port1.isOutputPort() && ModuleOutputPort.class.isAssignableFrom(port1.getClass())) {
			if(port2.isInputPort() && ModuleInputPort.class.isAssignableFrom(port2.getClass())) {
				return isValidLink((ModuleOutputPort)port1, (ModuleInputPort)port2);
			}
		}
		return false;
	}

	/** Checks if a link from sourcePort to targetPort would be valid based on their data classes */ 
	public static boolean isValidLink(ModuleOutputPort sourcePort, ModuleInputPort targetPort) {
		//valid if target port accepts source port's class
		return targetPort.getDataClass().isAssignableFrom(sourcePort.getDataClass());
	}
	
	/**
	 * Direction is fixed: sourcePort must be the out-port. Reversed arguments return false instead
	 * of swapping them.
	 */
	public static boolean makeLink(ModulePort sourcePort, ModulePort targetPort) { //link an out-port to a compatible in-port in both directions
		if(sourcePort.isOutputPort() && ModuleOutputPort.class.isAssignableFrom(sourcePort.getClass())) {
			if (targetPort.isInputPort() && ModuleInputPort.class.isAssignableFrom(targetPort.getClass())) {
				if (!isValidLink((ModuleOutputPort)sourcePort, (ModuleInputPort)targetPort)) {
					return false; //not a valid link
				}
				// The out -> in side is added first, so it can be undone if the in-port refuses.
				if(!sourcePort.makeConnection(targetPort)) {
					return false; //link could not be made (out -> in not added)
				}
				// Replaces any earlier link on the in-port without removing it from the previous
				// out-port's list.
				if(!targetPort.makeConnection(sourcePort)){  //in <- out
					sourcePort.removeConnection(targetPort);
					return false; //link could not be made (in <- out not added, undo the out -> in connection)
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Clears both directions. The out-port logs a warning when it was not connected to inPort.
	 */
	public static void breakLink(ModuleInputPort inPort, ModuleOutputPort outPort) {
		inPort.removeConnection(outPort);
		outPort.removeConnection(inPort);
	}

	
}
