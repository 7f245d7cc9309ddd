package org.ellatec.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.ellatec.datatools.utils.Debug;

/**
 * The out-port type for the association modules. Objects are typed using the class type argument, and may have data of that
 * type or a derived type attached.  Output ports can connect to one or many in-ports of compatible type, or could have no
 * connections.
 * 
 * @see ModuleOutputPort 
 * @see ModuleInputPort
 * @see ModulePort
 * 
 */
public class ModuleOutputPort extends ModulePort {
	/**
	 * Keyed by each in-port's fully qualified name, so renaming that in-port's module after
	 * connecting leaves a stale key.
	 */
	HashMap<String, ModuleInputPort> connectedPorts = new HashMap<String, ModuleInputPort>();
	
	public ModuleOutputPort(DataModule ownerModule, String portName, Class<? extends Object> type) { //this defaults to a required port
		this(ownerModule,portName,type,true);
	}
	
	public ModuleOutputPort(DataModule ownerModule, String portName, Class<? extends Object> type, boolean isRequired) { 
		super(ownerModule,portName,type,isRequired);
	}
	
	public boolean isInputPort() {
		return false;
	}
	
	public boolean isOutputPort() {
		return true;
	}

	/**
	 * Returns true even when replacing. A replaced in-port keeps pointing back at this out-port.
	 */
	public boolean makeConnection(ModulePort port) { //overwrites a previous connection of the same name
		if(port.isInputPort() && ModuleInputPort.class.isAssignableFrom(port.getClass())) { //only connect to in-ports
			ModuleInputPort inPort = (ModuleInputPort)port;
			if (!isValidLink(this, inPort)) {
				return false;
			}
			// put returns the previous entry, which tells a repeated request apart from a name
			// clash.
			ModuleInputPort oldPort = connectedPorts.put(inPort.getName(),inPort);
			if(oldPort == null) {
				return true;
			} else if(oldPort == port) { //making connection to existing equivalent port
				Debug.println("WARNING:  Port (" + getName() + ") received a request to make a connection to port (" + port.getName() +
						"), which is already in its list of connected ports.", Debug.verboseLevel);
			} else { // making connection to existing port with same name
				Debug.println("WARNING:  Port (" + getName() + ") received a request to make a connection to port (" + port.getName() +
						"), for which a different port is already connected with the same name.  Previous port is replaced with new port for this connection.", 
						Debug.verboseLevel);
			}
			return true;
		} else {
			return false;
		}
	}
	
	public void removeConnection(ModulePort port) { //remove only if in list
		// A name match removes whatever port is stored under that name, even if it is a different
		// object.
		if(connectedPorts.containsKey(port.getName())) {  //first look for port name
			connectedPorts.remove(port.getName());
		} else if(connectedPorts.containsValue(port)) { //check to see about a match based on the value reference
			Debug.println("WARNING:  Port (" + getName() + ") received a request to remove port (" + port.getName() +
					"), which is in its list of ports but associated with a different name.  First instance of port will still be removed.", 
					Debug.normalLevel);
			for(String curKey : connectedPorts.keySet()) { //if multiple instances, only remove first
				if(connectedPorts.get(curKey)==port) {
					connectedPorts.remove(curKey);
					// Stopping right after the removal also avoids modifying the map while
					// iterating its key set.
					break;
				}
			}
		} else {
			Debug.println("WARNING:  Port (" + getName() + ") received a request to remove port (" + port.getName() +
			"), which is not in its list of ports.", Debug.normalLevel);
		}
	}

	public Set<ModuleInputPort> getConnectedPorts() {
		// Returns a copy, so callers can change it without affecting the connections.
		HashSet<ModuleInputPort> ports = new HashSet<ModuleInputPort>(connectedPorts.values());
		return ports;
	}

	public void removeAllConnections() {
		// Clears only this side. Connected in-ports still reference this out-port and keep pulling
		// its data.
		connectedPorts.clear();
	}

}
