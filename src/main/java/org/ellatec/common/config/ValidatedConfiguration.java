/*
 * Composite configuration that hides values failing a per-key constraint. getProperty looks the
 * key up through the composite's sources and returns null when OptionsExt holds a constraint for
 * the key and its check rejects the value's string form. Each constructor mirrors a parent
 * constructor and stores the options used for checking.
 */
package org.ellatec.common.config;

import java.util.Collection;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;

/** Checks anything returned against any constraints that are set. */
public class ValidatedConfiguration extends CompositeConfiguration {

  protected OptionsExt opts;

  public ValidatedConfiguration(OptionsExt options) {
    super();
    opts = options;
  }

  public ValidatedConfiguration(Configuration inMemoryConfiguration, OptionsExt options) {
    super(inMemoryConfiguration);
    opts = options;
  }

  public ValidatedConfiguration(Collection configurations, OptionsExt options) {
    super(configurations);
    opts = options;
  }

  public ValidatedConfiguration(Configuration inMemoryConfiguration, Collection configurations, OptionsExt options) {
    super(inMemoryConfiguration, configurations);
    opts = options;
  }

  public boolean meetsConstraint(String key, Object val) {
    // A null value never meets a constraint, while a non-null value for a key without a constraint
    // always does.
    if (val == null) {
      return false;
    }
    if (opts.hasConstraint(key)) {
      // The check sees toString of the value, so a list value is tested as one string such as "[a,
      // b]".
      return opts.getConstraint(key).check(val.toString());
    } else {
      return true;
    }
  }

  @Override
  public Object getProperty(String key) {
    Object val = super.getProperty(key);
    if (val == null) {
      // A missing key is returned as null without consulting the options.
      return val;
    }
    if (!meetsConstraint(key, val)) {
      return null;
    } else {
      return val;
    }
  }

  @Override
  public Object clone() {
    return super.clone();
  }

}
