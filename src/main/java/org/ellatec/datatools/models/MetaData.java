package org.ellatec.datatools.models;

import com.google.common.escape.Escaper;
import com.google.common.escape.Escapers;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * Metadata keyed by String, where each key belongs to exactly one of four typed maps. put enforces
 * this, and mutability guards put, remove, clear, merge and prefixAllKeys. Object values must be
 * serializable for the object itself to serialize.
 */
public class MetaData implements Serializable{

	public static final char OPENING_STRING = '{';
	public static final char CLOSING_STRING = '}';
	public static final char EQUALS_STRING = '=';
	public static final char DELIMITER = '~';
	/**
	 * These markers replace the four structural characters inside keys and values when
	 * serializing; unescape turns them back.
	 */
	public static final String ESCAPED_OPENING_STRING = "xxxmdopenxxx";
	public static final String ESCAPED_CLOSING_STRING = "xxxmdclosexxx";
	public static final String ESCAPED_EQUALS_STRING = "xxxmdequalsxxx";
	public static final String ESCAPED_DELIMITER_STRING = "xxxmddelimiterxxx";
	protected boolean isMutable = true;
	protected HashMap<String, String> mapStr = null;
	protected HashMap<String, Integer> mapInt = null;
	protected HashMap<String, Double> mapDbl = null;
	protected HashMap<String, Object> mapObj = null;

	public MetaData() {
		mapStr = new LinkedHashMap<String, String>();
		mapInt = new LinkedHashMap<String, Integer>();
		mapDbl = new LinkedHashMap<String, Double>();
		mapObj = new LinkedHashMap<String, Object>();
		isMutable = true;
	}
	
	public MetaData(List<String> keys, String[] values, Set<Integer> ignoreIndices) throws ELLATECException {
		mapStr = new LinkedHashMap<String, String>();
		mapInt = new LinkedHashMap<String, Integer>();
		mapDbl = new LinkedHashMap<String, Double>();
		mapObj = new LinkedHashMap<String, Object>();
		isMutable = true;

		if(values == null || keys == null) {
			Debug.println("Warning in MetaData constructor: null list for keys and/or values", Debug.normalLevel);
		} else if(keys.isEmpty() || values.length == 0) {
			Debug.println("Warning in MetaData constructor: empty list for keys and/or values", Debug.normalLevel);
		} else {
			if(keys.size() != values.length) {
				Debug.println("Warning in MetaData constructor: lengths of key list (" + keys.size() + ") and value list ("+values.length+") are not the same for line whose first column value is: " + values[0], Debug.normalLevel);
				Debug.println("     keys: " + keys, Debug.verboseLevel);
				Debug.print("     values: ", Debug.verboseLevel);
				for(int val_i=0;val_i<values.length;val_i++){
					Debug.print("" + values[val_i], Debug.verboseLevel);
					if(val_i != values.length-1){
						Debug.print(", ", Debug.verboseLevel);
					}
				}
				Debug.println(Debug.verboseLevel);
			}
			
			int minLen = Math.min(keys.size(), values.length);
			for(int index=0;index<minLen;index++) {
				// ignoreIndices and every element of values must be non-null. An empty value is
				// skipped, so its key is absent rather than mapped to "". Entries beyond the
				// shorter of keys and values are dropped.
				if(ignoreIndices.contains(index) || values[index].isEmpty()) {
					continue;
				}
				
				Boolean isParsed = false;
				
				try {
					Integer val = Integer.valueOf(values[index]);
					// These writes go directly to the maps rather than through put, so no
					// mutability or type-conflict check applies. A repeated key overwrites the
					// earlier value in the same map.
					mapInt.put(keys.get(index), val);
					isParsed=true;
					Debug.println("MetaData constructor: parsed \""+values[index]+"\" as Integer.", Debug.superverboseLevel);
				} catch (NumberFormatException e) {
				}

				if(!isParsed){
					try {
						Double val = Double.valueOf(values[index]);
						mapDbl.put(keys.get(index), val);
						isParsed=true;
						Debug.println("MetaData constructor: parsed \""+values[index]+"\" as Double.", Debug.superverboseLevel);
					} catch (NumberFormatException e) {
					}
				} 
				
				if(!isParsed){
					mapStr.put(keys.get(index), values[index]);
					Debug.println("MetaData constructor: parsed \""+values[index]+"\" as String.", Debug.superverboseLevel);
				}

			}
		}
	}
	
	public MetaData(String key, String value) {
		this();
		mapStr.put(key, value);
	}
	
	public MetaData(String key, Integer value) {
		this();
		mapInt.put(key, value);
	}
	
	public MetaData(String key, Double value) {
		this();
		mapDbl.put(key, value);
	}
	
	public MetaData(String key, Object value) {
		this();
		mapObj.put(key, value);
	}
	
	@SuppressWarnings("unchecked")
	protected MetaData(MetaData other) {
		// The maps are copied, but the keys and values inside them are shared. Object values in
		// mapObj are the same instances in both copies. Mutability is copied too, so a copy of an
		// immutable object stays immutable until setMutable is called.
		mapStr = (HashMap<String, String>) other.mapStr.clone();
		mapInt = (HashMap<String, Integer>) other.mapInt.clone();
		mapDbl = (HashMap<String, Double>) other.mapDbl.clone();
		mapObj = (HashMap<String, Object>) other.mapObj.clone();
		isMutable = other.isMutable;
	}

	public static MetaData create(String src) throws ELLATECException {
		return create(src, OPENING_STRING, CLOSING_STRING, EQUALS_STRING, DELIMITER, true);
	}
	
	
	/**
	 * Each marker is replaced by its single character. The markers differ from one another, so the
	 * order of replacement does not change the result.
	 */
	public static String unescape(String src, char opening, char closing, char equals, char delimiter) {
		String unesc = src;
		
		unesc = unesc.replaceAll(Pattern.quote(ESCAPED_DELIMITER_STRING), "" + delimiter);
		unesc = unesc.replaceAll(Pattern.quote(ESCAPED_EQUALS_STRING), "" + equals);
		unesc = unesc.replaceAll(Pattern.quote(ESCAPED_CLOSING_STRING), "" + closing);
		unesc = unesc.replaceAll(Pattern.quote(ESCAPED_OPENING_STRING), "" + opening);
		
		return unesc;
	}
	
	/**
	 * Parses the text written by toSerializedStr. With fromCSV, the steps run in the reverse of
	 * the forCSV encoding in toStr: in one pass, the backslash sequences become real control
	 * characters and a doubled backslash a single one, and only then is the CSV quoting removed.
	 * Each value is typed by trying Integer, then Double, then String. For example, "7" becomes an
	 * Integer, "2147483648" and "1e3" become Doubles, and "abc" becomes a String.
	 */
	public static MetaData create(String src, char opening, char closing, char equals, char delimiter, boolean fromCSV) throws ELLATECException {
		MetaData newMeta = new MetaData();
		if(fromCSV) {
			src = Pattern.compile("\\\\[\\\\trn]").matcher(src).replaceAll(m -> Matcher.quoteReplacement(StringEscapeUtils.unescapeJava(m.group())));
			src = StringEscapeUtils.unescapeCsv(src);
		}
		src = src.trim();
		// If the opening character is missing, indexOf returns -1, so the substring starts at 0
		// and the whole string is kept. The closing character must be present: the first one found
		// ends the metadata, and escaped keys and values never contain it.
		src = src.substring(src.indexOf(opening)+1);
		src = src.substring(0, src.indexOf(closing));

		// The -1 limit keeps trailing empty pieces. So "{a=1~}" yields a last piece "", which
		// fails the two-part test and is logged. "{}" yields a single "" that is logged, but it is
		// not reported again as empty metadata, because src has length 0.
		String[] split = src.split(Pattern.quote(delimiter+""), -1);

		for(String keyVal : split) {
			// The limit of 2 splits only at the first equals character. "a=" gives key "a" with
			// value "", which is stored as an empty String.
			String[] keyValueParts = keyVal.split(Pattern.quote(equals+""), 2);
			if(keyValueParts.length == 2) {
				//un-escape everything
				String key = keyValueParts[0];
				key = unescape(key, opening, closing, equals, delimiter);

				String val = keyValueParts[1];
				val = unescape(val, opening, closing, equals, delimiter);
				
				try {
					newMeta.put(key, Integer.valueOf(val));
				} catch (NumberFormatException e) {
					try {
						newMeta.put(key, Double.valueOf(val));
					} catch (NumberFormatException e2) {
						newMeta.put(key, val);
					}
				}
			} else {
				Debug.println("WARNING: Could not create metadata key-value pair from string (" + keyVal + ") in metadata string (" + src + ").", Debug.normalLevel);
			}
		}
		
		if(newMeta.isEmpty() && src.length() != 0) {
			Debug.println("WARNING: Empty metadata created from string (" + src + ").", Debug.normalLevel);
		}
		
		return newMeta;
	}

	public void clear() throws ELLATECException {
		if(!isMutable){
			throw new ELLATECException("ERROR: Attempted to clear a MetaData object that was set to be immutable.");
		}
		else {
			mapStr.clear();
			mapInt.clear();
			mapDbl.clear();
			mapObj.clear();
		}
	}

	@Override
	public MetaData clone() {
		return new MetaData(this); //calls the protected copy constructor
	}
	
	public boolean containsKey(String key) {
		if(mapStr.containsKey(key) || mapInt.containsKey(key) || mapDbl.containsKey(key) || mapObj.containsKey(key)) {
			return true;
		} else {
			return false;
		}
	}
	
	public void prefixAllKeys(String prefix) throws ELLATECException {
		if(!isMutable){
			throw new ELLATECException("ERROR: Attempted to prefix keys in a MetaData object that was set to be immutable.");
		}
		else{
			Set<String> keys = mapStr.keySet();
			HashMap<String,String> newStrMap = new HashMap<String,String>();
			for(String curKey : keys) {
				String val = mapStr.get(curKey);
				String newKey = prefix+curKey;
				newStrMap.put(newKey, val);
			}
			
			// The prefixed maps are plain HashMaps, so insertion order is lost after this call.
			// This affects keySet and toStr output. An empty prefix leaves the keys unchanged.
			mapStr=newStrMap;
	
			keys = mapInt.keySet();
			HashMap<String,Integer> newIntMap = new HashMap<String,Integer>();
			for(String curKey : keys) {
				Integer val = mapInt.get(curKey);
				String newKey = prefix+curKey;
				newIntMap.put(newKey, val);
			}
			
			mapInt=newIntMap;
	
			keys = mapDbl.keySet();
			HashMap<String,Double> newDblMap = new HashMap<String,Double>();
			for(String curKey : keys) {
				Double val = mapDbl.get(curKey);
				String newKey = prefix+curKey;
				newDblMap.put(newKey, val);
			}
			
			mapDbl=newDblMap;
	
			keys = mapObj.keySet();
			HashMap<String,Object> newObjMap = new HashMap<String,Object>();
			for(String curKey : keys) {
				Object val = mapObj.get(curKey);
				String newKey = prefix+curKey;
				newObjMap.put(newKey, val);
			}
			
			mapObj=newObjMap;
		}
	}
	
	public Class<?> getClass(String key){
		if(mapStr.containsKey(key)){
			return String.class;
		}
		
		if(mapInt.containsKey(key)){
			return Integer.class;
		}
		
		if(mapDbl.containsKey(key)){
			return Double.class;
		}
		
		if(mapObj.containsKey(key)){
			// A key mapped to a null Object is reported by containsKey, but it has no runtime
			// class to return.
			return mapObj.get(key).getClass();
		}
		
		return null;
	}
	
	public String getToStr(String key){
		String valStr = getValStr(key);
		if(valStr == null) {
			valStr = "";
		}
		return valStr;
	}
	

	/**
	 * The maps are checked in the order String, Integer, Double, Object. Since put keeps each key
	 * in one map, at most one of them matches. A null Object value is reported as absent.
	 */
	public String getValStr(String key){
		String valStr = getStr(key);
		if(valStr != null) {
			return valStr;
		}
		
		Integer valInt = getInt(key);
		if(valInt != null) {
			return valInt.toString();
		}
		
		Double valDbl = getDbl(key);
		if(valDbl != null) {
			return valDbl.toString();
		}

		Object valObj = getObj(key);
		if(valObj != null) {
			return valObj.toString();
		}
		
		return null;
	}
	
	/**
	 * An Integer is widened and a String is parsed, so "2.5" gives 2.5. Object values are never
	 * converted, and unparseable strings give null.
	 */
	public Double getValDbl(String key) {
		Double val = getDbl(key);
		if(val == null) {
			Integer valInt = getInt(key);
			if(valInt != null) {
				val = valInt.doubleValue();
			}
		}

		if(val == null) {
			String valStr = getStr(key);
			if(valStr != null) {
				try {
					val = Double.valueOf(valStr);
				} catch (NumberFormatException e) {}
			}
		}

		return val;
	}
	
	/**
	 * Double values are not narrowed, so a stored 3.0 gives null. Only Integer values and
	 * parseable Strings, such as "42", are returned.
	 */
	public Integer getValInt(String key) {
		Integer val = getInt(key);
		
		if(val == null) {
			String valStr = getStr(key);
			if(valStr != null) {
				try {
					val = Integer.valueOf(valStr);
				} catch (NumberFormatException e) {}
			}
		}

		return val;
	}
	
	public String getStr(String key) {
		return mapStr.get(key);
	}
	
	public Integer getInt(String key) {
		return mapInt.get(key);
	}
	
	public Double getDbl(String key) {
		return mapDbl.get(key);
	}
	
	public Object getObj(String key) {
		return mapObj.get(key);
	}
	
	public boolean isEmpty() {
		if(mapStr.isEmpty() && mapInt.isEmpty() && mapDbl.isEmpty() && mapObj.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Add an entry to this metadata object.
	 * 
	 * A key can only be associated with one value type.
	 * @param key
	 * @param value
	 * @return The previous String value associated with the given key, or null if
	 * 			there was no such value before this method call.
	 * @throws ELLATECException If this object is immutable, or if the key is already associated with a value of another type.
	 */
	public String put(String key, String value) throws ELLATECException {
		if(!isMutable){
			throw new ELLATECException("ERROR: Attempted to edit a MetaData object that was set to be immutable.");
		}
		else {
			if(mapInt.containsKey(key)){
				throw new ELLATECException("This MetaData object associates key '" + key + "' with an Integer, not a String.");
			}

			if(mapDbl.containsKey(key)){
				throw new ELLATECException("This MetaData object associates key '" + key + "' with a Double, not a String.");
			}

			if(mapObj.containsKey(key)){
				throw new ELLATECException("This MetaData object associates key '" + key + "' with an Object, not a String.");
			}
			
			return mapStr.put(key, value);
		}
	}
	
	public Integer put(String key, Integer value) throws ELLATECException {
		if(!isMutable){
			throw new ELLATECException("ERROR: Attempted to edit a MetaData object that was set to be immutable.");
		}
		else {
			if(mapStr.containsKey(key)){
				throw new ELLATECException("This MetaData object associates key '" + key + "' with a String, not an Integer.");
			}

			if(mapDbl.containsKey(key)){
				throw new ELLATECException("This MetaData object associates key '" + key + "' with a Double, not an Integer.");
			}

			if(mapObj.containsKey(key)){
				throw new ELLATECException("This MetaData object associates key '" + key + "' with an Object, not an Integer.");
			}

			return mapInt.put(key, value);
		}
	}
	
	public Double put(String key, Double value) throws ELLATECException {
		if(!isMutable){
			throw new ELLATECException("ERROR: Attempted to edit a MetaData object that was set to be immutable.");
		}
		else {
			if(mapStr.containsKey(key)){
				throw new ELLATECException("This MetaData object associates key '" + key + "' with a String, not a Double.");
			}

			if(mapInt.containsKey(key)){
				throw new ELLATECException("This MetaData object associates key '" + key + "' with an Integer, not a Double.");
			}

			if(mapObj.containsKey(key)){
				throw new ELLATECException("This MetaData object associates key '" + key + "' with an Object, not a Double.");
			}
			
			return mapDbl.put(key, value);
		}
	}

	public Object put(String key, Object value) throws ELLATECException {
		if(!isMutable){
			throw new ELLATECException("ERROR: Attempted to edit a MetaData object that was set to be immutable.");
		}
		else {
			if(mapStr.containsKey(key)){
				throw new ELLATECException("This MetaData object associates key '" + key + "' with a String, not an Object.");
			}

			if(mapInt.containsKey(key)){
				throw new ELLATECException("This MetaData object associates key '" + key + "' with an Integer, not an Object.");
			}

			if(mapDbl.containsKey(key)){
				throw new ELLATECException("This MetaData object associates key '" + key + "' with an Double, not an Object.");
			}
			
			return mapObj.put(key, value);
		}
	}

	/**
	 * Removing an absent key has no effect.
	 */
	public void remove(String key) throws ELLATECException {
		if(!isMutable){
			throw new ELLATECException("ERROR: Attempted to edit a MetaData object that was set to be immutable.");
		}
		else {
			mapStr.remove(key);
			mapInt.remove(key);
			mapDbl.remove(key);
			mapObj.remove(key);
		}
	}

	/**
	 * The copy is ordered String, Integer, Double, then Object keys. Changing it does not affect
	 * this object.
	 */
	public Set<String> keySet() {
		Set<String> keys = new LinkedHashSet<String>();
		keys.addAll(mapStr.keySet());
		keys.addAll(mapInt.keySet());
		keys.addAll(mapDbl.keySet());
		keys.addAll(mapObj.keySet());
		
		return keys;
	}
	
	/**
	 * The typed key sets are live views of the internal maps, whereas keySet returns a detached
	 * copy.
	 */
	public Set<String> integerKeySet() {
		return mapInt.keySet();
	}
	
	public Set<String> doubleKeySet() {
		return mapDbl.keySet();
	}

	public Set<String> stringKeySet() {
		return mapStr.keySet();
	}
	
	public Set<String> objectKeySet() {
		return mapObj.keySet();
	}
	
	public int size() {
		return mapStr.size() + mapInt.size() + mapDbl.size() + mapObj.size();
	}
	
	public static MetaData filterMDRetain(MetaData md, List<String> mdKeysToRetain) throws ELLATECException{
		MetaData outMD = new MetaData(md);
		// The copy inherits mutability from md, so it is made mutable before any keys are removed.
		outMD.setMutable(true);
		
		if(mdKeysToRetain==null){
			return outMD;
		}
		
		// keySet returns a new set, so calling remove inside the loop does not alter the set being
		// iterated. A null list keeps every key, but an empty list removes them all.
		for(String curKey : outMD.keySet()){
			if(!mdKeysToRetain.contains(curKey)){
				outMD.remove(curKey);
			}
		}
		
		return outMD;
	}
	
	public static MetaData filterMDRemove(MetaData md, List<String> mdKeysToRemove) throws ELLATECException{
		MetaData outMD = new MetaData(md);
		outMD.setMutable(true);
		
		// A null or empty list returns an unfiltered copy, which is made mutable.
		if(mdKeysToRemove==null||mdKeysToRemove.isEmpty()){
			return outMD;
		}
		
		for(String curKey : outMD.keySet()){
			if(mdKeysToRemove.contains(curKey)){
				outMD.remove(curKey);
			}
		}
		
		return outMD;
	}
	
	public static MetaData mergeMD(MetaData mdL, MetaData mdR, boolean removeConflicts) throws ELLATECException {
		MetaData outMD = new MetaData(mdL);
		outMD.setMutable(true);
		outMD.merge(mdR, removeConflicts);
		
		return outMD;
	}
	

	/**
	 * This overloaded merge method adds all members of 'mdOther' which is the argument.
	 * It uses 'prefix' as a prefix for all of 'mdOther's keys.
	 * 
	 * @param mdOther
	 * @param prefix
	 * @param removeConflicts
	 * @param ignoreObjects
	 * @throws ELLATECException
	 */
	public void merge(MetaData mdOther, String prefix, boolean removeConflicts, boolean ignoreObjects) throws ELLATECException {
		if(!isMutable){
			throw new ELLATECException("ERROR: Attempted to merge into a MetaData object that was set to be immutable.");
		}
		else{
			// The copy is prefixed, so the keys of mdOther stay unchanged. Its Object values are
			// still shared with this object after the merge.
			MetaData newOther = new MetaData(mdOther);
			newOther.setMutable(true);
			newOther.prefixAllKeys(prefix); //prefixes a copy so that mdOther itself is left unchanged
			merge(newOther, removeConflicts, ignoreObjects);
		}
	}
	

	/**
	 * This overloaded merge method is equivalent to merge(mdOther, removeConflicts, false)
	 * 
	 * @param mdOther
	 * @param removeConflicts
	 * @throws ELLATECException
	 */
	public void merge(MetaData mdOther, boolean removeConflicts) throws ELLATECException {
		// Object values of mdOther are merged as well, sharing their instances.
		if(!isMutable){
			throw new ELLATECException("ERROR: Attempted to merge into a MetaData object that was set to be immutable.");
		}
		else{
			merge(mdOther, removeConflicts, false);
		}
	}
	

	/**
	 * Adds all members of 'mdOther' whose keys are not yet present in this object.
	 * If 'removeConflicts' is true, a key present in both objects whose values
	 * differ is removed from this object; otherwise this object's value is kept.
	 * @param mdOther
	 * @param removeConflicts
	 * @param ignoreObjects Whether Object values of 'mdOther' should be skipped
	 * @throws ELLATECException
	 */
	public void merge(MetaData mdOther, boolean removeConflicts, boolean ignoreObjects) throws ELLATECException {
		if(!isMutable){
			throw new ELLATECException("ERROR: Attempted to merge into a MetaData object that was set to be immutable.");
		}
		else{
			Set<String> strKeysOther = mdOther.stringKeySet();
			Set<String> dblKeysOther = mdOther.doubleKeySet();
			Set<String> intKeysOther = mdOther.integerKeySet();
			Set<String> objKeysOther = mdOther.objectKeySet();
	
			Set<String> curKeysOther = null;
	
			curKeysOther=strKeysOther;
			for(String curKey : curKeysOther){
				String curVal = mdOther.getStr(curKey);
				String myVal = getStr(curKey);
				// containsKey checks all four maps, but myVal is read only from the map of the
				// same type. So a key held here under another type, for example Integer 1 against
				// String "1", always counts as a conflict and is removed when removeConflicts is
				// true. Otherwise this object's value is kept, and a removed key is never
				// re-added.
				if(this.containsKey(curKey)){
					if(removeConflicts&&!Objects.equals(myVal, curVal)){
						this.remove(curKey);
					}
				}
				else{
					this.put(curKey, curVal);
				}
			}
			
			curKeysOther=intKeysOther;
			for(String curKey : curKeysOther){
				Integer curVal = mdOther.getInt(curKey);
				Integer myVal = getInt(curKey);
				if(this.containsKey(curKey)){
					if(removeConflicts&&!Objects.equals(myVal, curVal)){
						this.remove(curKey);
					}
				}
				else{
					this.put(curKey, curVal);
				}
			}
			
			curKeysOther=dblKeysOther;
			for(String curKey : curKeysOther){
				Double curVal = mdOther.getDbl(curKey);
				Double myVal = getDbl(curKey);
				if(this.containsKey(curKey)){
					if(removeConflicts&&!Objects.equals(myVal, curVal)){
						this.remove(curKey);
					}
				}
				else{
					this.put(curKey, curVal);
				}
			}
			
			if(!ignoreObjects) {
				curKeysOther=objKeysOther;
				for(String curKey : curKeysOther){
					Object curVal = mdOther.getObj(curKey);
					Object myVal = getObj(curKey);
					if(this.containsKey(curKey)){
						if(removeConflicts&&!Objects.equals(myVal, curVal)){
							this.remove(curKey);
						}
					}
					else{
						this.put(curKey, curVal);
					}
				}
			}
		}
	}

	/**
	 * @param isMutable the isMutable to set
	 */
	public void setMutable(boolean isMutable) {
		this.isMutable = isMutable;
	}

	/**
	 * @return the isMutable
	 */
	public boolean isMutable() {
		return isMutable;
	}

	@Override
	public String toString() {
		// Object values are left out and nothing is escaped, so values containing {, }, = or ~ are
		// not read back unchanged by create.
		return toStr("{","}", "=", "~", null, false);
	}
	
	public String toSerializedStr(String[] keys, boolean includeObj, boolean forCSV) {
		return toSerializedStr(OPENING_STRING, CLOSING_STRING, EQUALS_STRING, DELIMITER, keys, includeObj, forCSV);
	}

	public String toSerializedStr(char opening, char closing, char equals, char delimiter, String[] keys, boolean includeObj, boolean forCSV) {
		Escapers.Builder escaper = Escapers.builder();
		escaper.addEscape(opening, ESCAPED_OPENING_STRING);
		escaper.addEscape(closing, ESCAPED_CLOSING_STRING);
		escaper.addEscape(equals, ESCAPED_EQUALS_STRING);
		escaper.addEscape(delimiter, ESCAPED_DELIMITER_STRING);
		
		return toStr(opening+"", closing+"", equals+"", delimiter+"", keys, includeObj, forCSV, escaper.build());
	}

	protected static Escaper getDefEscaper() {
		Escapers.Builder escaper = Escapers.builder();
		escaper.addEscape(OPENING_STRING, ESCAPED_OPENING_STRING);
		escaper.addEscape(CLOSING_STRING, ESCAPED_CLOSING_STRING);
		escaper.addEscape(EQUALS_STRING, ESCAPED_EQUALS_STRING);
		escaper.addEscape(DELIMITER, ESCAPED_DELIMITER_STRING);
		
		return escaper.build();
	}

	/**
	 * Returns a String representation of the contents of the given MetaData object
	 * that was specified by the provided key array.
	 * @param opening the String which precedes the output, or null
	 * @param closing the String which follows the output, or null
	 * @param delimiter the String which separates each member of the key array in the output
	 * @param equals the String which separates each key from its value in the output
	 * @param keys The MetaData keys who should be included in the output, or null to include all keys 
	 * @param includeObj Whether Objects should be included in the output (Objects are included with a call to toString())
	 * @return The String representation of the given MetaData object
	 */
	public String toStr(String opening, String closing, String equals, String delimiter, String[] keys, boolean includeObj) {
		return toStr(opening, closing, equals, delimiter, keys, includeObj, false, Escapers.nullEscaper());
	}

	/**
	 * Only keys and values pass through the escaper; opening, closing and delimiter are appended
	 * as given. With a null delimiter the result is "", even without the braces. A null equals
	 * writes values only. Requested keys that are absent, or whose Object value is null, are
	 * skipped, and repeated keys are written once.
	 */
	public String toStr(String opening, String closing, String equals, String delimiter, String[] keys, boolean includeObj, boolean forCSV, Escaper escaper) {
	
		if(delimiter == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		
		if(opening != null) {
			sb.append(opening);
		}
		
		Set<String> setKeys = null;
		// With an explicit key list, includeObj only removes Object keys; the order follows the
		// list. Without a list, the order is String, Integer, Double, then Object keys.
		if(keys != null) {
			setKeys = new LinkedHashSet<String>(keys.length);
			for(String key : keys) {
				setKeys.add(key);
			}
			
			if(!includeObj) {
				setKeys.removeAll(mapObj.keySet());
			}
		} else {
			setKeys = new LinkedHashSet<String>(this.size());
			setKeys.addAll(mapStr.keySet());
			setKeys.addAll(mapInt.keySet());
			setKeys.addAll(mapDbl.keySet());
			if(includeObj) {
				setKeys.addAll(mapObj.keySet());
			}
		}
		
		boolean first = true;
		for(String key : setKeys) {
			String value = this.getValStr(key);
			if(value != null) {
				if(first) {
					first = false;
				} else {
					sb.append(delimiter);
				}
				
				if(equals != null) {
					sb.append(escaper.escape(key));
					sb.append(equals);
				}
				sb.append(escaper.escape(value));
			}
		}
		
		if(closing != null) {
			sb.append(closing);
		}
		
		String finalStr = sb.toString();
		if(forCSV) {
			finalStr = StringEscapeUtils.escapeCsv(finalStr);
			// Escaping CR, LF and tab as the two-character forms \r, \n and \t keeps the CSV field
			// on one line. A backslash is doubled first, so a stored backslash and n are not read
			// back as LF. create reverses this before calling unescapeCsv.
			finalStr = finalStr.replaceAll("\\\\", "\\\\\\\\");
			finalStr = finalStr.replaceAll("\\r", "\\\\r");
			finalStr = finalStr.replaceAll("\\n", "\\\\n");
			finalStr = finalStr.replaceAll("\\t", "\\\\t");
		}

		
		return finalStr;
	}

	/**
	 * Returns a String representation of the contents of the given MetaData object
	 * that are specified by the provided key array.
	 * 
	 * toStr("~", null, false) returns a String in the format "value1~value2~value3~..." 
	 * toStr("|", null, true) returns a String in the format 
	 * 		"{key1=value1|key2=value2|key3=value3| ... |keyN=valueN}"
	 * @param delimiter the String between each member of the provided key array
	 * @param keys An array of MetaData keys to include in the String
	 * @param includeKeys Whether the keys should be included in the String or just the values corresponding to the keys
	 * @return The String representation of the given MetaData object
	 */
	public String toStr(String delimiter, String[] keys, boolean includeKeys) {
		// Nothing is escaped here, and Object values are always included. A stored null value is
		// appended as "null". The braces are written only when includeKeys is true.
		if(delimiter == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		
		boolean first = true;
		
		if(includeKeys) {
			sb.append('{');
		}
		if(!this.isEmpty()) {
			if(keys == null) {
				for(Map<String ,?> map : new Map[]{mapStr, mapInt, mapDbl, mapObj}) {
					for(Map.Entry<String, ?> entry : map.entrySet()) {
						if(first) {
							first = false;
						} else {
							sb.append(delimiter);
						}
						if(includeKeys) {
							sb.append(entry.getKey());
							sb.append("=");
						}
						sb.append(entry.getValue());
					}
				}
			} else {
				for(String key : keys) {
					for(Map<String ,?> map : new Map[]{mapStr, mapInt, mapDbl, mapObj}) {
						if(map.containsKey(key)) {
							if(first) {
								first = false;
							} else {
								sb.append(delimiter);
							}
							if(includeKeys) {
								sb.append(key);
								sb.append("=");
							}
							sb.append(map.get(key));
						}
					}
				}
			}
		}

		if(includeKeys) {
			sb.append('}');
		}
		
		return sb.toString();
	}
	
}
