package org.belritia.caile.agentkit.memory;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Longs;

import javax.annotation.concurrent.Immutable;

/**
 * Simple container class for a string, double, or boolean value. Used by the Blackboard service to make it easier to
 * retrieve values in the correct format. The container is immutable.
 */
@Immutable
public class Scalar {

    /**
     * Each factory fills one field and leaves the others null. The conversions below branch on
     * which field is set.
     */
    private final String stringValue;
    private final Double numberValue;
    private final Boolean booleanValue;

    /**
     * Constructor. Use the static factory methods to create instances.
     */
    private Scalar(String stringValue,
                   Double numberValue,
                   Boolean booleanValue) {
        this.stringValue = stringValue;
        this.numberValue = numberValue;
        this.booleanValue = booleanValue;
    }

    /**
     * Factory method for creating string scalar values.
     */
    public static Scalar newString(String value) {
        return new Scalar(value, null, null);
    }

    /**
     * Factory method for creating numeric scalar values.
     */
    public static Scalar newNumber(double value) {
        return new Scalar(null, value, null);
    }

    /**
     * Factory method for creating boolean scalar values.
     */
    public static Scalar newBoolean(boolean value) {
        return new Scalar(null, null, value);
    }

    /**
     * @return string representation of this scalar value
     */
    public String asString() {
        if (stringValue != null) {
            return stringValue;
        } else if (numberValue != null) {
            // Numbers print in Double form: 3 becomes "3.0", while 2.5 stays "2.5".
            return numberValue.toString();
        } else {
            return booleanValue.toString();
        }
    }

    /**
     * @return numeric representation of this scalar value (parsed if it was string valued)
     */
    public Double asDouble() {
        if (stringValue != null) {
            // Returns null for a string that does not parse, such as "abc"; the overload below
            // returns its default instead.
            return Doubles.tryParse(stringValue);
        } else if (numberValue!= null) {
            return numberValue;
        } else {
            return booleanValue ? 1.0 : 0.0;
        }
    }

    public double asDouble(double defaultValue) {
        if (stringValue != null) {
            return MoreObjects.firstNonNull(Doubles.tryParse(stringValue), defaultValue);
        } else if (numberValue != null) {
            return numberValue;
        } else if (booleanValue != null){
            return booleanValue ? 1.0 : 0.0;
        }
        return defaultValue;
    }

    /**
     * @return numeric representation of this scalar value (parsed if it was string valued)
     */
    public Long asLong() {
        if (stringValue != null) {
            return Longs.tryParse(stringValue);
        } else if (numberValue != null) {
            // Truncates toward zero, so 2.9 gives 2 and -2.9 gives -2. A string such as "2.5" does
            // not parse as a long and gives null.
            return numberValue.longValue();
        } else {
            return booleanValue ? 1L : 0L;
        }
    }

    public long asLong(long defaultValue) {
        if (stringValue != null) {
            return MoreObjects.firstNonNull(Longs.tryParse(stringValue), defaultValue);
        } else if (numberValue != null) {
            return numberValue.longValue();
        } else if (booleanValue != null){
            return booleanValue ? 1L : 0L;
        }
        return defaultValue;
    }

    /**
     * @return boolean representation of this scalar value (conversion is performed if it was string or numeric)
     */
    public boolean asBoolean() {
        if (stringValue != null) {
            // Only "true", in any letter case, gives true; "1" and "yes" give false.
            return Boolean.valueOf(stringValue);
        } else if (numberValue != null) {
            // Any non-zero number gives true, and so does NaN.
            return numberValue != 0.0;
        } else {
            return booleanValue;
        }
    }

    /**
     * Compares by value, but only within each type of value --- a string, numeric, and boolean scalar with the same
     * value are not considered equal.
     *
     * @return {@code true} if these scalars have the same value
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof Scalar) {
            Scalar that = (Scalar) o;
            // The branch follows this scalar's type, so a string "1" and a number 1 are unequal.
            // Numbers compare as Double objects: NaN equals NaN, while 0.0 and -0.0 differ.
            if (this.stringValue != null) {
                return Objects.equal(this.stringValue, that.stringValue);
            } else if (this.numberValue != null) {
                return Objects.equal(this.numberValue, that.numberValue);
            } else {
                return Objects.equal(this.booleanValue, that.booleanValue);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes all three fields, and only one of them is set, so equal scalars hash alike.
        return Objects.hashCode(stringValue, numberValue, booleanValue);
    }

    /**
     * Utility method that helps handle the case where a value may not contain a value (i.e., it is null).
     *
     * @return the value, if not null; the default value, otherwise
     */
    public static String stringValue(Scalar value, String defaultValue) {
        return value == null ? defaultValue : value.asString();
    }

    /**
     * Utility method that helps handle the case where a value may not contain a value (i.e., it is null).
     *
     * @return the value, if not null; the default value, otherwise
     */
    public static long longValue(Scalar value, long defaultValue) {
        return value == null ? defaultValue : value.asLong(defaultValue);
    }

    /**
     * Utility method that helps handle the case where a value may not contain a value (i.e., it is null).
     *
     * @return the value, if not null; the default value, otherwise
     */
    public static double doubleValue(Scalar value, double defaultValue) {
        return value == null ? defaultValue : value.asDouble(defaultValue);
    }

    /**
     * Utility method that helps handle the case where a value may not contain a value (i.e., it is null).
     *
     * @return the value, if not null; the default value, otherwise
     */
    public static boolean booleanValue(Scalar value, boolean defaultValue) {
        // The default applies only when the scalar is missing. A string that does not parse, such
        // as "abc", yields false, unlike the long and double helpers, which fall back to the
        // default.
        return value == null ? defaultValue : value.asBoolean();
    }
}
