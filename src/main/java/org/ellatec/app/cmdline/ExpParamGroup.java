package org.ellatec.app.cmdline;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * This class represents a group of experimental parameters. The contained parameters
 * can have their values stepped through in parallel. If the group contains only one
 * parameter then this class represents a single experimental parameter.
 */
public class ExpParamGroup {
    
    /**
     * Each group is built from the parameter children of its configuration node.
     */
    public static String PARAMStrExpParams = ".parameter";

    protected List<ExpParam> params = null;
    
    public ExpParamGroup(HierarchicalConfiguration config) {
        params = ExpParam.createExpParams(config.configurationsAt(PARAMStrExpParams));
        resetValueIndex();
    }
    
    /**
     * This wraps a lone parameter so that ungrouped parameters step through the same interface as
     * groups.
     */
    public ExpParamGroup(ExpParam param) {
        params = new ArrayList<ExpParam>();
        params.add(param);
        resetValueIndex();
    }
    

    /**
     * Given a list of configuration blocks defining experimental parameter groups, builds 
     * the ExpParamGroup objects defined in the list. The order of the list will be the 
     * same as the order of the configurations passed in.
     *
     * @param configs
     *            a list of configuration objects defining the desired ExpParamGroups
     *
     * @return the ExpParamGroups defined by the configuration tree
     */
    public static List<ExpParamGroup> createExpParamGroups(List<HierarchicalConfiguration> configs) {
        ArrayList<ExpParamGroup> paramGrps = new ArrayList<ExpParamGroup>();

        for (HierarchicalConfiguration curConfig : configs) {
            ExpParamGroup curParamGrp = new ExpParamGroup(curConfig);
            paramGrps.add(curParamGrp);
        }
        return paramGrps;
    }

    
    public static List<ExpParamGroup> createExpParamGroupSingles(List<ExpParam> params) {
        ArrayList<ExpParamGroup> paramGrps = new ArrayList<ExpParamGroup>();

        for (ExpParam curParam : params) {
            ExpParamGroup curParamGrp = new ExpParamGroup(curParam);
            paramGrps.add(curParamGrp);
        }
        return paramGrps;
    }
    
    
    public List<ExpParam> getExpParams() {
        return params;
    }
    
    
    /**
     * The parameters advance together, one value each per call. Lists of 3 and 5 values give 3
     * steps before hasNext turns false.
     */
    public boolean setNextValue(Configuration config) throws ELLATECException {
        if (!hasNext()) {
            return false;
        }
        
        for (ExpParam curParam : params) {
            boolean success = curParam.setNextValue(config);
            // Parameters earlier in the list have already written their value and advanced when
            // this is thrown. This happens, for instance, when a parameter has UNKNOWN type.
            if (!success) {
                throw new ELLATECException("ERROR in ExpParamGroup.setNextValue(): One of the " +
                    "experimental parameters in a group was unable to set its next value.");
            }
        }
        
        return true;
    }
    
    
    public String getParamStr(String prefix, String equals, String postfix, Configuration config) {
        String paramStr = "";
        for (ExpParam curParam : params) {
            paramStr += curParam.getParamStr(prefix, equals, postfix, config);
        }
        return paramStr;
    }
    
    
    /**
     * The group is exhausted as soon as its shortest parameter is exhausted.
     */
    public Boolean hasNext() {
        for (ExpParam curParam : params) {
            if (!curParam.hasNext()) {
                return false;
            }
        }
        return true;
    }
    
    
    public void resetValueIndex() {
        for (ExpParam curParam : params) {
            curParam.resetValueIndex();
        }
    }

}
