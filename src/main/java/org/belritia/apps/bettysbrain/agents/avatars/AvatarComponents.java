/*
 * Builds avatar pictures by stacking PNG layers read from the classpath. Eyes, Face, Hair and
 * Shirt constants each read their image in their constructor through the shared loader, so each
 * image is read once when its enum is first used, and a read error fails that enum's
 * initialization. Skin holds no image; it only picks the folder under "face/" for Face constants,
 * so each face design exists once per skin tone. The lookup methods match display names, not
 * constant names, and throw when nothing matches. loadAvatar combines one chosen constant of each
 * layer into a single new image.
 */
package org.belritia.apps.bettysbrain.agents.avatars;

import com.google.common.collect.Lists;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;

import org.belritia.util.ClassPathResourceLoader;
import org.belritia.util.ResourceLoader;

public class AvatarComponents {
  /**
   * Shared by the image-reading constructors of every nested enum with images, so all part images
   * resolve through the same loader.
   */
  private static ClassPathResourceLoader loader = new ClassPathResourceLoader(AvatarComponents.class);
  
  public enum Eyes {
    BLUE("Blue", "blue.png"),
    BROWN("Brown", "brown.png"),
    GREEN("Green", "green.png");
    
    public final String displayName;
    private BufferedImage image;
    
    Eyes(String displayName, String resourceName) {
      this.displayName = displayName;
      image = loadImage(loader, String.format("eyes/%s", resourceName));
    }
    
    public BufferedImage getImage() {
      return image;
    }
    
    /**
     * Matching is exact and case-sensitive on displayName: forName("Blue") gives BLUE, while
     * forName("blue") or forName("BLUE") throws.
     */
    public static Eyes forName(String displayName) {
      for(Eyes e : values()) {
        if(e.displayName.equals(displayName)) return e;
      }
      throw new RuntimeException("Eyes.forName: displayName not found: " + displayName);
    }
  }
  
  /**
   * Names follow FACE_design_skin, so FACE_2_1 is design "Face 3" read from
   * face/skin_b/face_2.png.
   */
  public enum Face {
    FACE_0_0("Face 1", Skin.SKIN_0, "face_0.png"),
    FACE_1_0("Face 2", Skin.SKIN_0, "face_1.png"),
    FACE_2_0("Face 3", Skin.SKIN_0, "face_2.png"),
    FACE_3_0("Face 4", Skin.SKIN_0, "face_3.png"),
    FACE_4_0("Face 5", Skin.SKIN_0, "face_4.png"),
    
    FACE_0_1("Face 1", Skin.SKIN_1, "face_0.png"),
    FACE_1_1("Face 2", Skin.SKIN_1, "face_1.png"),
    FACE_2_1("Face 3", Skin.SKIN_1, "face_2.png"),
    FACE_3_1("Face 4", Skin.SKIN_1, "face_3.png"),
    FACE_4_1("Face 5", Skin.SKIN_1, "face_4.png"),
    
    FACE_0_2("Face 1", Skin.SKIN_2, "face_0.png"),
    FACE_1_2("Face 2", Skin.SKIN_2, "face_1.png"),
    FACE_2_2("Face 3", Skin.SKIN_2, "face_2.png"),
    FACE_3_2("Face 4", Skin.SKIN_2, "face_3.png"),
    FACE_4_2("Face 5", Skin.SKIN_2, "face_4.png"),
    
    FACE_0_3("Face 1", Skin.SKIN_3, "face_0.png"),
    FACE_1_3("Face 2", Skin.SKIN_3, "face_1.png"),
    FACE_2_3("Face 3", Skin.SKIN_3, "face_2.png"),
    FACE_3_3("Face 4", Skin.SKIN_3, "face_3.png"),
    FACE_4_3("Face 5", Skin.SKIN_3, "face_4.png");
    
    public final String displayName;
    public final Skin skin;
    private BufferedImage image;
    
    Face(String displayName, Skin skin, String resourceName) {
      this.displayName = displayName;
      this.skin = skin;
      image = loadImage(loader, String.format("face/%s/%s", skin.folderName, resourceName));
    }
    
    public BufferedImage getImage() {
      return image;
    }
    
    /**
     * Each display name appears once per skin, four times in all, so the skin is needed to pick
     * one constant. For example, (SKIN_2, "Face 3") matches only FACE_2_2. Skin is compared by
     * identity, which is exact for enum constants.
     */
    public static Face getFaceFor(Skin skin, String displayName) {
      for(Face f : values()) {
        if(skin == f.skin && displayName.equals(f.displayName)) return f;
      }
      throw new RuntimeException("Face.getFaceFor: displayName and skin combo not found: " + displayName + ", " + skin.displayName);
    }
    
    /**
     * Returns a new list in declaration order, giving five faces for each Skin constant. A null
     * skin matches nothing and yields an empty list.
     */
    public static Collection<Face> getFacesFor(Skin skin) {
      List<Face> faces = Lists.newArrayList();
      for(Face f : values()) {
        if(skin == f.skin)
          faces.add(f);
      }
      return faces;
    }
  }
  public enum Hair {
    HAIR_0("Long 1", "hair_0.png"),
    HAIR_1("Long 2", "hair_1.png"),
    HAIR_2("Long 3", "hair_2.png"),
    HAIR_3("Short 1", "hair_3.png"),
    HAIR_4("Short 2", "hair_4.png"),
    HAIR_5("Short 3", "hair_5.png");
    
    public final String displayName;
    private BufferedImage image;
    
    Hair(String displayName, String resourceName) {
      this.displayName = displayName;
      image = loadImage(loader, String.format("hair/%s", resourceName));
    }
    
    public BufferedImage getImage() {
      return image;
    }
    
    /**
     * Display names are "Long n" and "Short n", so callers pass those strings rather than HAIR_n.
     */
    public static Hair forName(String displayName) {
      for(Hair h : values()) {
        if(h.displayName.equals(displayName)) return h;
      }
      throw new RuntimeException("Hair.forName: displayName not found: " + displayName);
    }
  }
  
  public enum Skin {
    /**
     * folderName is the directory under "face/" that every Face constant for this skin reads from.
     */
    SKIN_0("Lightest", "skin_a"), SKIN_1("Light", "skin_b"), SKIN_2("Dark", "skin_c"), SKIN_3("Darkest", "skin_d");
    
    public final String displayName;
    public final String folderName;
    
    Skin(String displayName, String folderName) {
      this.displayName = displayName;
      this.folderName = folderName;
    }
    
    public static Skin forName(String displayName) {
      for(Skin s : values()) {
        if(s.displayName.equals(displayName)) return s;
      }
      throw new RuntimeException("Skin.forName: displayName not found: " + displayName);
    }
  }
  
  public enum Shirt {
    BLACK("Black", "black.png"),
    BLUE("Blue", "blue.png"),
    GREEN("Green", "green.png"),
    RED("Red", "red.png"),
    WHITE("White", "white.png"),
    YELLOW("Yellow", "yellow.png");
    
    public final String displayName;
    private BufferedImage image;
    
    Shirt(String displayName, String resourceName) {
      this.displayName = displayName;
      image = loadImage(loader, String.format("shirt/%s", resourceName));
    }
    
    public BufferedImage getImage() {
      return image;
    }
    
    public static Shirt forName(String displayName) {
      for(Shirt s : values()) {
        if(s.displayName.equals(displayName)) return s;
      }
      throw new RuntimeException("Shirt.forName: displayName not found: " + displayName);
    }
  }
  
  /**
   * An IOException is wrapped unchecked. When this runs inside an enum constructor, it surfaces as
   * a failure to initialize that enum.
   */
  private static BufferedImage loadImage(ResourceLoader loader, String resourceName) {
    try(InputStream in = loader.getResourceAsStream(resourceName)) {
      return ImageIO.read(in);
    } catch(IOException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Returns a fresh ARGB image on every call. Its width and height are taken from the face image,
   * and every other layer is drawn at the origin without scaling. Any layer larger than the face
   * is cut off at the canvas edge.
   */
  public static BufferedImage loadAvatar(AvatarComponents.Eyes eyes, AvatarComponents.Face face, AvatarComponents.Hair hair, AvatarComponents.Shirt shirt) {
    BufferedImage baseImage = new BufferedImage(face.getImage().getWidth(), face.getImage().getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics = baseImage.createGraphics();
    AffineTransform identityTransform = new AffineTransform();
    // Drawing order sets the stacking: later layers cover earlier ones wherever they are opaque.
    // Hair is drawn last, so it lies over the shirt and eyes. Moving a line changes which part
    // shows through.
    graphics.drawImage(face.getImage(), identityTransform, null);
    graphics.drawImage(eyes.getImage(), identityTransform, null);
    graphics.drawImage(shirt.getImage(), identityTransform, null);
    graphics.drawImage(hair.getImage(), identityTransform, null);
    // Frees the graphics context once drawing is finished. The image itself stays usable.
    graphics.dispose();
    return baseImage;
  }
}
