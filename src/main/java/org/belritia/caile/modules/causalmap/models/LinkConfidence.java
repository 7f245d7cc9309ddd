package org.belritia.caile.modules.causalmap.models;

public enum LinkConfidence {
  CORRECT("This link is right."),
  UNCHECKED("I don't know if this is right or wrong."),
  MAYBE_WRONG("This link might be wrong."),
  INCORRECT("This link is not right.");
  
  public static String PROPERTY_NAME = "confidence";
  
  private String text;
    
  private LinkConfidence(String text) {
    this.text = text;
  }
  
  @Override
  public String toString() {
    return this.text;
  }
  
  /**
   * Matches display text, not the constant name. Returns null when no text matches, and for a
   * null s (a link whose confidence was never set).
   */
  public static LinkConfidence fromString(String s) {
    for (LinkConfidence lc : LinkConfidence.values()) {
      if (lc.toString().equals(s)) {
        return lc;
      }
    }
    return null;
  }
  
}
