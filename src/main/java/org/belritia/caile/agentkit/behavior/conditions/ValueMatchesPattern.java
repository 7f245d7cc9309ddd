package org.belritia.caile.agentkit.behavior.conditions;

import java.util.regex.Pattern;

import org.belritia.caile.agentkit.memory.Scalar;

/**
 * Condition that tests whether a {@link Scalar} converted to a string matches
 * a regular expression pattern.
 */
public class ValueMatchesPattern extends AbstractValueTest {

  private final Pattern pattern;

  public ValueMatchesPattern(boolean monitor, String namespace,
      String key, String regexp) {
    super(monitor, namespace, key);
    // A malformed regexp throws here at construction, not at match time.
    this.pattern = Pattern.compile(regexp);
  }

  @Override
  protected boolean valueMatches(Scalar value) {
    // matches() needs the whole string to match: "ab" does not match "abc".
    return value != null && pattern.matcher(value.asString()).matches();
  }
}
