package org.ellatec.bettysbrain.util.models;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Represents a causal link in the causal map
 *
 */

public class CausalLink {

   /**
    * The Positive(Increases) and Negative(Decreases) Sign the Link can have
    */
   public enum Sign {
      /**
       * Label and singular are both "increases". fromString accepts any of the four forms, e.g.
       * "increase" or "+".
       */
      INCREASE("increases", "increases", "increase", "+"),
      DECREASE("decreases", "decreases", "decrease", "-");
      
      private String label;
      private String singular;
      private String plural;
      private String sign;
      
      private Sign(String label, String singular, String plural, String sign) {
         this.label = label;
         this.singular = singular;
         this.plural = plural;
         this.sign = sign;
      }
      
      /**
       * @return the label
       */
      public String getLabel() {
         return label;
      }

      /**
       * @return a singular form of the sign, e.g increases
       */
      public String toSingularString() {
         return this.singular;
      }
      
      /**
       * @return a plural form of the sign, e.g increase
       */
      public String toPluralString() {
         return this.plural;
      }
      
      /**
       * @return the sign, + or -
       */
      public String toSignString() {
         return this.sign;
      }
      
      /**
       * @return inverted sign
       */
      public Sign invert() {
         // Only two constants exist, so anything that is not INCREASE inverts to INCREASE.
         if (this == INCREASE) { return DECREASE; }
         
         return INCREASE;
      }
      
      /**
       * @param string
       *           String representation of the Sign to convert into an Enum
       * @return The CausalLink.Sign represented by the String or null if none
       *         found.
       */
      public static Sign fromString(String string) {
         // A null string throws NullPointerException from the equals call. An unmatched string
         // returns null, so callers must check the result.
         for (Sign sign : values()) {
            if (string.equals(sign.getLabel()) 
                  || string.equals(sign.toSingularString()) 
                  || string.equals(sign.toPluralString()) 
                  || string.equals(sign.toSignString())
                  ) {
               return sign;
            }
         }
         return null;
      }
      
      @Override
      public String toString() {
         // This returns "+" or "-", not the constant name, so valueOf cannot parse toString
         // output; use fromString instead.
         return sign;
      }
   }
   
   private final UUID id;
   private final Entity source;
   private final Entity target;
   private final String label;
   private final Sign sign;
   private final Point center;
   private final Map<String, String> annotations;
   /**
    * This is the only mutable field. Since equals(Object) compares it, changing it changes which
    * links count as equal.
    */
   private CausalLinkCategory category;
   
   /**
    * Constructor
    * @param source of this link
    * @param target of this link
    * @param sign of this link
    * @param category of this link
    */
   public CausalLink(Entity source, Entity target, Sign sign, CausalLinkCategory category) {
      // The link gets a fresh random id, an empty label, center (0,0) and no annotations.
      this(UUID.randomUUID(), source, target, "", sign, new Point(0.0, 0.0), new HashMap<String, String>(), category);
   }
   
   /**
    * Constructor
    * @param source of this link
    * @param target of this link
    * @param sign of this link
    * @param confidence of this link
    * @param category of this link
    */
   public CausalLink(Entity source, Entity target, Sign sign, LinkConfidence confidence, CausalLinkCategory category) {
      this(UUID.randomUUID(), source, target, "", sign, new Point(0.0, 0.0)
            , createConfidenceMap(confidence), category);
   }
   
   /**
    * Constructor
    * @param id to identify this link
    * @param source of this link
    * @param target of this link
    * @param label for this link
    * @param sign of this link
    * @param center of this link, i.e placement of the causal link label in the model
    * @param annotations for this link
    * @param category of this link
    */
   public CausalLink(UUID id, Entity source, Entity target, String label, Sign sign, Point center, Map<String, String> annotations, 
         CausalLinkCategory category) {
      this.id = id;
      this.source = source;
      this.target = target;
      this.label = label;
      this.sign = sign;
      this.center = center;
      // ImmutableMap.copyOf takes a snapshot, so later changes to the caller's map are not seen
      // and getAnnotations cannot be modified. A null map, key or value throws
      // NullPointerException.
      this.annotations = ImmutableMap.copyOf(annotations);
      this.category = category;
   }
   
   /**
    * Create a Map with confidence
    * @param confidence
    * @return the Map with confidence
    */
   private static Map<String, String> createConfidenceMap(LinkConfidence confidence) {
      Map<String, String> confidenceMap = new HashMap<>();
      
      // A null confidence gives an empty annotations map rather than a null entry.
      if (confidence != null) {
         confidenceMap.put(LinkConfidence.PROPERTY_NAME, confidence.toString());
      }
      
      return confidenceMap;
   }

   /**
    * @return the id
    */
   public UUID getId() {
      return id;
   }

   /**
    * @return the source
    */
   public Entity getSource() {
      return source;
   }

   /**
    * @return the target
    */
   public Entity getTarget() {
      return target;
   }

   /**
    * @return the label
    */
   public String getLabel() {
      return label;
   }

   /**
    * @return the sign
    */
   public Sign getSign() {
      return sign;
   }

   /**
    * @return the annotations
    */
   public Map<String, String> getAnnotations() {
      return annotations;
   }
   
   /**
    * Sets the category for this link.
    * @param category
    */
   public void  setCausalLinkCategory(CausalLinkCategory category) {
      this.category = category;
   }
   
   public CausalLinkCategory getCategory() {
      return category;
   }

   /**
    * Returns the location on screen.
    * @return The center Point of this CausalLink
    */
   public Point getCenter() {
      return center;
   }
   
   /**
    * Compares source name, target name and sign, ignoring id and category.
    */
   public boolean equals(CausalLink otherLink) {
      // Overload resolution picks this method only when the argument's static type is CausalLink.
      // Collections and Object-typed calls use equals(Object), which also compares category.
      return hasSameSourceNameTargetNameSignAs(otherLink);
   }
   
   /**
    * Compares source name, target name and sign, ignoring id and category.
    */
   public boolean hasSameSourceNameTargetNameSignAs(CausalLink otherLink) {
      // Entities are matched by name, not identity, so distinct Entity objects with equal names
      // count as the same.
      if(this.getSource().getName().equals(otherLink.getSource().getName()) && 
            this.getTarget().getName().equals(otherLink.getTarget().getName()) &&
            this.getSign() == otherLink.getSign() ) {
         return true;
      }
      return false;
   }
   
   @Override
   public String toString() {
      return toStr(false);
   }
   
   public String toStr(boolean verbose) {
      String str = source + "-[ "+sign.toSignString()+" ]->" + target;
    
      if (verbose) {
         // The verbose form leaves out category and annotations.
         str = Objects.toStringHelper(this)
                 .add("id", id)
                 .add("source", source)
                 .add("target", target)
                 .add("label", label)
                 .add("sign", sign)
                 .add("center", center)
                 .toString();
      }
      
      return str;
   }

   @Override
   public boolean equals (Object obj) {
      // Unlike equals(CausalLink), this also compares the category
      if (this == obj) {
            return true;
      }
      if (!(obj instanceof CausalLink)) {
            return false;
      }
      CausalLink otherLink = (CausalLink)obj;
      // This is the same name-and-sign test as hasSameSourceNameTargetNameSignAs, plus category.
      // Id, label, center and annotations are ignored.
      if (this.getSource().getName().equals(otherLink.getSource().getName()) && 
          this.getTarget().getName().equals(otherLink.getTarget().getName()) &&
          this.getSign() == otherLink.getSign() && 
          this.getCategory() == otherLink.getCategory() ) {
         return true;
      }
      return false;
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(getSource().getName(), getTarget().getName(), getSign(), getCategory());
   }
}
