package org.belritia.caile.conversation.models;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.UUID;

import javafx.scene.media.Media;

import javax.annotation.concurrent.Immutable;
import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * A specific topic for discussion between two agents.
 */
@Immutable
public class Prompt {
  public final UUID id;
  public final String name;
  public final String text;
  public final Media media;

  /**
   * Every call draws a fresh random id, so two prompts with equal name and text still get
   * different ids.
   */
  public Prompt(String name, String text) {
    this(UUID.randomUUID(), name, text);
  }

  public Prompt(String name, String text, Media media) {
    this(UUID.randomUUID(), name, text, media);
  }
  
  /**
   * Construct a new prompt.
   * @param id Unique ID for this prompt. Cannot be null, and typically cannot be
   *           reused.
   * @param name Identifying name for this prompt. Cannot be blank.
   * @param text Detailed description of the prompt. Cannot be blank.
   */
  public Prompt(UUID id, String name, String text) {
    // Prompts built this way carry no media.
    this(id, name, text, null);
  }

  /**
   * Media is not checked and may be null.
   */
  public Prompt(UUID id, String name, String text, Media media) {
    Preconditions.checkNotNull(id, "id cannot be null");
    Preconditions.checkArgument(!Strings.nullToEmpty(name).trim().isEmpty(), "name cannot be blank");
    Preconditions.checkArgument(!Strings.nullToEmpty(text).trim().isEmpty(), "text cannot be blank");
    this.id = id;
    this.name = name;
    this.text = text;
    this.media = media;
  }
  
  /** @return the unique ID for this prompt */
  public UUID getId() {
    return id;
  }
  
  /** @return the identifying name for this prompt */
  public String getName() {
    return name;
  }
  
  /** @return the detailed description of this prompt */
  public String getText() {
    return text;
  }

  public Media getMedia() {
    return media;
  }
  
  /** Write this object out as XML. */
  public void writeXml(XmlWriter out) throws XMLStreamException {
    // Media is not written, so a prompt read back by readXml has null media even if it had some
    // when saved.
    out.writeElement("id", id.toString());
    out.writeElement("name", name);
    out.writeElement("text", text);
  }
  
  /** Read this object in as XML. */
  public static Prompt readXml(XmlReader in) throws XMLStreamException {
    // A malformed id string makes UUID.fromString throw IllegalArgumentException, not
    // XMLStreamException.
    UUID id = UUID.fromString(in.readStringElement("id"));
    String name = in.readStringElement("name");
    String text = in.readStringElement("text");
    // Because the stored id is passed in, identity survives a save and load round trip.
    return new Prompt(id, name, text);
  }

  /** For writing a list of these objects. */
  public static final XmlWriter.ValueWriter<Prompt> VALUE_WRITER = new XmlWriter.ValueWriter<Prompt>() {
    @Override
    public void writeXml(XmlWriter out, Prompt o) throws XMLStreamException {
      o.writeXml(out);
    }
  };
  
  /** For reading a list of these objects. */
  public static final XmlReader.ValueReader<Prompt> VALUE_READER = new XmlReader.ValueReader<Prompt>() {
    @Override
    public Prompt readXml(XmlReader in) throws XMLStreamException {
      return Prompt.readXml(in);
    }
  };
}
