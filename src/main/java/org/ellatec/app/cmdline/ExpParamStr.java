/*
 * Builds a template string that names the experiment parameters being varied, from a configuration
 * block that gives a key, a prefix, a postfix, two delimiters and a list of parameter key and name
 * pairs. The constructor reads everything once, and getString then puts the template together from
 * those fields. Values are not filled in here: each parameter appears as a ${key} placeholder.
 */
package org.ellatec.app.cmdline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * This class is used to set the string key paramstr. The paramstr is used
 * to provide information on the primary experimental parameters varied in an
 * experiment.
 */

public class ExpParamStr {

    public static final String ROOTStr = "parameterstr";
    public static final String PARAMStrKey          = "key";
    public static final String PARAMStrPrefix       = "prefix";
    public static final String PARAMStrPostfix      = "postfix";
    public static final String PARAMStrDelimParam   = "parameterdelimiter";
    public static final String PARAMStrDelimValue   = "valuedelimiter";

    public static final String PARAMStrParam        = "parameter";
    public static final String PARAMStrParamKey     = "key";
    public static final String PARAMStrParamName    = "name";

    /**
     * The key - or name - of the paramstr key - will be used as the 
     * key of the parameter string field in DataFile objects.
     */
    protected String  key                       = null;

    protected String  prefix                    = null;
    protected String  postfix                   = null;
    protected String  paramDelim                = null;
    protected String  valDelim                  = null;
    /**
     * Maps a parameter key to its display name; the LinkedHashMap keeps the order in which the
     * parameters were configured, so the output lists them in that order.
     */
    protected LinkedHashMap<String,String> paramNameMap    = new LinkedHashMap<String,String>();    

    public ExpParamStr(HierarchicalConfiguration config) {
        key = config.getString(PARAMStrKey);
        prefix = config.getString(PARAMStrPrefix);
        postfix = config.getString(PARAMStrPostfix);
        paramDelim = config.getString(PARAMStrDelimParam);
        valDelim = config.getString(PARAMStrDelimValue);
        
        paramNameMap = new LinkedHashMap<String,String>();
        List<HierarchicalConfiguration> paramConfigs = config.configurationsAt(PARAMStrParam);
        for (Configuration curParam : paramConfigs) {
            String curKey = curParam.getString(PARAMStrParamKey);
            String curName = curParam.getString(PARAMStrParamName);
            // If a key appears twice, the later name replaces the earlier one, but the entry keeps
            // the position of its first appearance.
            paramNameMap.put(curKey, curName);
        }
    }
    
    
    /**
     * Returns one object per block, in the same order as the blocks passed in.
     */
    public static List<ExpParamStr> createExpParamStrs(List<HierarchicalConfiguration> configs) {
        ArrayList<ExpParamStr> params = new ArrayList<ExpParamStr>();

        for (HierarchicalConfiguration curConfig : configs) {
            ExpParamStr curParam = new ExpParamStr(curConfig);
            params.add(curParam);
        }
        return params;
    }


    public String getKey() {
        return key;
    }

    
    public String getString() {
        String str = "";
        
        // For example, prefix "p", parameter delimiter "_", value delimiter "=", postfix "" and
        // one parameter with key "rate" and name "r" give "p_r=${rate}".
        str += prefix;
        for (String curKey : paramNameMap.keySet()) {
            String curName = paramNameMap.get(curKey);
            String curVal = "${" + curKey + "}";
            // The parameter delimiter goes before every pair, including the first, so it always
            // separates the prefix from the first name.
            str += paramDelim;
            str += curName;
            str += valDelim;
            str += curVal;
        }
        str += postfix;
        
        return str;
    }
}
