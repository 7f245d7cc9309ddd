package org.ellatec.common;

import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * The in-port type for the association modules. Objects are typed using the class type argument, and may have data of that
 * type or a derived type attached.  Input ports can connect to an out-port of compatible type, 
 * and can only connect to one output.  When data is fetched from this input through the getData access method,
 * this class links to the connected output and fetches the same data reference. 
 * 
 * @see ModuleOutputPort 
 * @see ModuleInputPort
 * @see ModulePort
 * 
 */
public class ModuleInputPort extends ModulePort {
	/**
	 * At most one out-port per in-port. Connecting again replaces this reference but leaves the
	 * old out-port still listing this in-port.
	 */
	ModuleOutputPort connectedPort = null; //the output port that is connected to this input 
	
	/**
	 * Defaults to a required port, so checkInputs warns when no data reaches it.
	 */
	public ModuleInputPort(DataModule ownerModule, String portName, Class<? extends Object> type) { //this defaults to a required port
		this(ownerModule,portName,type,true);
	}
	
	public ModuleInputPort(DataModule ownerModule, String portName, Class<? extends Object> type, boolean isRequired) { 
		super(ownerModule,portName,type,isRequired);
	}
	
	public boolean isInputPort() {
		return true;
	}
	
	public boolean isOutputPort() {
		return false;
	}
	
	public boolean makeConnection(ModulePort port) {
		// Both the isOutputPort flag and the runtime class must agree before the cast.
		if(port.isOutputPort() && ModuleOutputPort.class.isAssignableFrom(port.getClass())) { //only connect to out-port
			ModuleOutputPort outPort = (ModuleOutputPort)port;
			if (!isValidLink(outPort, this)) {
				return false;
			}
			// Overwrites any earlier link without notifying the previous out-port. Use
			// ModulePort.breakLink first to keep both sides consistent.
			connectedPort = outPort;
			return true;
		} else {
			return false;
		}
	}
	
	public ModuleOutputPort getConnectedPort() {
		return connectedPort;
	}

	public void removeConnection(ModulePort port) { //removes only if port matches connected port
		// Compares references, so a different port object with the same name is not removed.
		if (connectedPort == port) {
			connectedPort = null;
		}
	}
	
	public void removeAllConnections() {
		connectedPort = null;
	}
	
	/**
	 * With a connection, every read copies the out-port's current data over this port's own data.
	 * Data set directly here is lost on the next read, and null from the out-port clears it.
	 * hasData calls this, so it refreshes too.
	 */
	public Object getData() {
		if(connectedPort != null) {
			//update stored reference to connected data
			Object newData = connectedPort.getData();
			try {
				// The link was accepted only if this port's class accepts the out-port's class.
				// The out-port's setData only stores instances of its class, so this assignment
				// passes the type check.
				setData(newData); //handles type check for us
			} catch (ELLATECException e) {
				//this shouldn't happen.  type should already be compatible
				Debug.println("WARNING Setting data on port (" + getName() + ") from port (" + connectedPort.getName() + ") caused an error.", 
						Debug.normalLevel);
			}
		}
		return super.getData(); 
	}
}
