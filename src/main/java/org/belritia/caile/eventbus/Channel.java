package org.belritia.caile.eventbus;

/**
 * Marker object compared by identity only; every new Channel is distinct.
 */
public class Channel {

  @Override
  public boolean equals(Object o) {
    /* This is a marker class, so the object should only equal itself */
    return o instanceof Channel &&
        this == (Channel)o;
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

}
