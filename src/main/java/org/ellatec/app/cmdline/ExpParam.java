package org.ellatec.app.cmdline;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;

/**
 * This class represents a single experimental parameter. The parameter is specified by a String
 * key. The values for this parameter are either given in a list or as a range.
 */

public class ExpParam {

    public static final String PARAMStrKey      = "key";
    public static final String PARAMStrType     = "type";
    public static final String PARAMStrValue    = "value";
    public static final String PARAMStrBegin    = "begin";
    public static final String PARAMStrEnd      = "end";
    public static final String PARAMStrStep     = "step";
    public static final String PARAMStrType_VAL_List        = "List";
    public static final String PARAMStrType_VAL_RangeDbl    = "RangeDbl";
    public static final String PARAMStrType_VAL_RangeInt    = "RangeInt";
    /**
     * Values for the types of parameter values supported:  a list of
     * Strings, a range of decimal values or a range of integer values.
     */
    public enum ValueType {
        LIST, RANGE_DBL, RANGE_INT, UNKNOWN;
    }

    /**
     * The key - or name - of the parameter.
     */
    protected String  key   = null;

    /**
     * The index of the next value.
     */
    protected Integer nextValIndex = 0;
    /**
     * The type of values allowed - LIST, RANGE_DBL, RANGE_INT.
     */
    protected ValueType valType = null;
    /**
     * The possible values for a list.
     */
    protected List<String> values = null;
    /**
     * The beginning (inclusive) of a range.
     */
    protected BigDecimal valBegin = null;
    /**
     * The end (inclusive) of a range.
     */
    protected BigDecimal valEnd = null;
    /**
     * The step size of a range.
     */
    protected BigDecimal valStep = null;


    /**
     * The type match ignores case, so "rangeint" selects RANGE_INT. Any other text gives UNKNOWN,
     * which has no values.
     */
    public ExpParam(Configuration config) {
        key = config.getString(PARAMStrKey);

        String valTypeStr = config.getString(PARAMStrType);
        if (valTypeStr.equalsIgnoreCase(PARAMStrType_VAL_List)) {
            valType = ValueType.LIST;
        } else if (valTypeStr.equalsIgnoreCase(PARAMStrType_VAL_RangeDbl)) {
            valType = ValueType.RANGE_DBL;
        } else if (valTypeStr.equalsIgnoreCase(PARAMStrType_VAL_RangeInt)) {
            valType = ValueType.RANGE_INT;
        } else {
            valType = ValueType.UNKNOWN;
        }

        switch (valType) {
        case LIST:
            values = config.getList(PARAMStrValue);
            break;
        case RANGE_DBL:
        case RANGE_INT:
            // A range missing every bound defaults to begin 0, end 0 and step 1, which yields the
            // single value "0".
            valBegin = new BigDecimal(config.getString(PARAMStrBegin, "0"));
            valEnd = new BigDecimal(config.getString(PARAMStrEnd, "0"));
            valStep = new BigDecimal(config.getString(PARAMStrStep, "1"));
            break;
        default:
            break;
        }

        // The index always starts at 0, so the first value produced is the first list entry or the
        // range's begin.
        resetValueIndex();
    }


    /**
     * Given a list of configuration blocks defining experimental parameters, builds the ExpParam
     * objects defined in the list. The order of the list will be the same as the order of the
     * configurations passed in.
     *
     * @param configs
     *            a list of configuration objects defining the desired ExpParams
     *
     * @return the ExpParams defined by the configuration tree
     */
    public static List<ExpParam> createExpParams(List<Configuration> configs) {
        ArrayList<ExpParam> params = new ArrayList<ExpParam>();

        for (Configuration curConfig : configs) {
            ExpParam curParam = new ExpParam(curConfig);
            params.add(curParam);
        }
        return params;
    }


    public String getKey() {
        return key;
    }


    public ValueType getValType() {
        return valType;
    }


    public List<String> getAllValues() {
        switch (valType) {
        case LIST:
            return values;
        default:
            return null;
        }
    }


    /**
     * The index advances even when calcNextValue returns null, as it does for UNKNOWN.
     */
    public String getNextValue() {
        if (!hasNext()) {
            return null;
        }

        String valStr = calcNextValue();
        nextValIndex++;
        return valStr;
    }


    /**
     * For UNKNOWN, hasNext is true but no value is produced, so this returns false without
     * advancing or writing anything.
     */
    public boolean setNextValue(Configuration config) {
        if (!hasNext()) {
            return false;
        }

        String valStr = calcNextValue();

        if (valStr == null) {
            return false;
        }

        // Write the desired parameter into the desired hierarchical configuration
        config.setProperty(key, valStr);

        nextValIndex++;
        return true;
    }


    protected String calcNextValue() {

        if (!hasNext()) {
            return null;
        }

        String valStr = "";

        switch (valType) {
        case LIST:
            valStr = values.get(nextValIndex);
            break;
        case RANGE_DBL:
            // BigDecimal keeps range values exact. Begin 0.1 with step 0.2 gives "0.5" at index 2,
            // not a binary-rounded double.
            BigDecimal val = valBegin.add(valStep.multiply(new BigDecimal(nextValIndex.toString())));
            valStr = val.toString();
            break;
        case RANGE_INT:
            // Integer ranges are computed in double and rounded half up. Begin 0 with step 2.5
            // gives 2.5*3 = 7.5 at index 3, which becomes "8".
            Double valDbl = valBegin.doubleValue() + valStep.doubleValue() * nextValIndex;
            Long valInt = Math.round(valDbl);
            valStr = valInt.toString();
            break;
        case UNKNOWN:
            return null;
        default:
            return null;
        }

        return valStr;
    }


    public String getParamStr(String prefix, String equals, String postfix, Configuration config) {
        // The current value is read back from config as a string. Prefix "-", equals "=", postfix "
        // ", key "rate" and value 5 give "-rate=5 ".
        return prefix + key + equals + config.getString(key) + postfix;
    }


    public Boolean hasNext() {
        switch (valType) {
        case LIST:
            if (nextValIndex == null || nextValIndex >= values.size() || nextValIndex < 0) {
                return false;
            }
            break;
        case RANGE_DBL:
        case RANGE_INT:
            // The end is inclusive. Begin 0, end 1 and step 0.5 give 0, 0.5 and 1, and then stop
            // at index 3.
            BigDecimal curVal = valBegin.add(valStep.multiply(new BigDecimal(nextValIndex.toString())));
            if (curVal.compareTo(valEnd) > 0) {
                return false;
            }
            break;
        default:
            break;
        }
        return true;
    }


    public void resetValueIndex() {
        nextValIndex = 0;
    }

}
