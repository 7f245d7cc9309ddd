/*
 * Supplies configuration values by asking on standard input for any key not yet stored, and keeps
 * each accepted answer in an insertion-ordered map. getProperty builds a prompt from the option's
 * long name and description when the OptionsExt knows the key. It substitutes the option default
 * on empty input and repeats the prompt until any constraint set for the key accepts the value.
 * addPropertyDirect turns repeated additions to one key into a list, and clone copies the map and
 * its list values. containsKey and isEmpty report true and false unconditionally, because any key
 * can be prompted for.
 */
package org.ellatec.common.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.ConfigurationRuntimeException;

/** Maintains a map of key:value pairs and prompts the user for values. */
public class UserPromptConfiguration extends AbstractConfiguration
    implements Cloneable {

  protected OptionsExt opts;
  protected Map store;

  /**
   * A single shared buffered reader means lines it has read ahead from piped input stay available
   * to later prompts.
   */
  private static final BufferedReader KEYBOARD = new BufferedReader(new InputStreamReader(
      System.in));

  public UserPromptConfiguration(OptionsExt options) {
    super();
    store = new LinkedMap();
    opts = options;
  }

  @Override
  public Object getProperty(String key) {
    if (!store.containsKey(key)) {
      boolean correct = true;
      BufferedReader keyboard = KEYBOARD;
      String prompt = key + ": ";
      // For a known option the prompt becomes "longOpt - description: ", using the key when there
      // is no long name; e.g. long name "count" with description "runs" gives "count - runs: ".
      if (opts.getOption(key) != null) { // option is part of opts --> print fmt
        prompt = opts.getOption(key).getLongOpt();
        if (prompt == null) {
          prompt = key;
        }
        if (!prompt.isEmpty() && !opts.getOption(key).getDescription().isEmpty()) {
          prompt += " - ";
        }
        prompt += opts.getOption(key).getDescription() + ": ";
      }
      do {
        correct = true;
        System.out.print(prompt);
        String valStr = "";
        try {
          valStr = keyboard.readLine();
          // readLine returns null at end of input, and throwing here ends a loop that would
          // otherwise prompt forever.
          if (valStr == null) {
            throw new ConfigurationRuntimeException("No input available for " + key);
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
        // After an IOException valStr is still empty, so it also falls back to the default here.
        if (valStr.isEmpty() && opts.hasDefault(key)) {
          valStr = opts.getDefault(key);
        }
        if (!opts.hasConstraint(key)) {
          store.put(key, valStr);
          return valStr;
        } else {
          if (opts.getConstraint(key).check(valStr)) {
            store.put(key, valStr);
            return valStr;
          }
        }
        // Reached only when a constraint rejected the value, so the loop prompts again.
        correct = false;
      } while (!correct);
    }
    return store.get(key);
  }

  @Override
  public boolean containsKey(String key) {
    // Every key counts as present, since getProperty prompts for any key it lacks.
    return true;
  }

  @Override
  protected void addPropertyDirect(String key, Object value) {
    Object previousValue = store.get(key);
    // The first value is stored as is, the second turns the entry into a two-element list, and
    // later ones are appended; adding "a", "b", "c" gives [a, b, c].
    if (previousValue == null) {
      // no previous value, just add
      store.put(key, value);
    } else if (previousValue instanceof List) {
      // add to existing list
      ((List) previousValue).add(value);
    } else {
      // create new list with first (old) value and added value
      List list = new ArrayList();
      list.add(previousValue);
      list.add(value);
      store.put(key, list);
    }
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

  @Override
  protected void clearPropertyDirect(String key) {
    if (store.containsKey(key)) {
      store.remove(key);
    }
  }

  @Override
  public void clear() {
    // The true and false flags mark the notifications sent before and after the clear.
    fireEvent(EVENT_CLEAR, null, null, true);
    store.clear();
    fireEvent(EVENT_CLEAR, null, null, false);
  }

  @Override
  public Iterator getKeys() {
    return store.keySet().iterator();
  }

  @Override
  public Object clone() {
    try {
      UserPromptConfiguration copy = (UserPromptConfiguration) super.clone();
      // The LinkedMap copy keeps key order but shares values, so the loop gives the copy new lists
      // that can change without altering the original's.
      copy.store = new LinkedMap(store);

      Iterator it = store.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry e = (Map.Entry) it.next();
        if (e.getValue() instanceof Collection) {
          copy.store.put(e.getKey(), new ArrayList((Collection) e.getValue()));
        }
      }
      return copy;
    } catch (CloneNotSupportedException cex) {
      throw new ConfigurationRuntimeException(cex);
    }
  }
}
