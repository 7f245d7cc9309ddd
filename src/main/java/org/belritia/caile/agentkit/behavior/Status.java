/*
 * Node states; INVALID means not yet initialized, so tick runs onInitialize.
 */
package org.belritia.caile.agentkit.behavior;

public enum Status {
  INVALID,
  SUCCESS,
  FAILURE,
  RUNNING,
}
