/*
 * Treats a list or array as empty when it is null, has no elements, or holds exactly one element
 * that is "" or a single space; ["", "x"] counts as non-empty.
 */
package org.ellatec.common.config;

import java.util.List;

public final class ConfigHelper {	
	public static final boolean isEmpty(List<String> list) {
		if(list == null) {return true;}
		if(list.isEmpty()) {return true;}
		if(list.size() == 1 && (list.get(0).equals("") || list.get(0).equals(" "))) {return true;}
		return false;
	}
	public static final boolean isEmpty(String []list) {
		if(list == null)		{return true;}
		if(list.length == 0) 	{return true;}
		if(list.length == 1 && (list[0].equals("") || list[0].equals(" "))) {return true;}
		return false;
	}
}
