package net.torrevia.wns.server.messages.elements;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A toast's sound: {@code <audio src="..." loop="..." silent="..."/>}.
 */
public class WnsAudioElement {
  @XmlAttribute
  public String src;

  /**
   * Boxed, so a null leaves the attribute out of the XML.
   */
  @XmlAttribute
  public Boolean loop;

  @XmlAttribute
  public Boolean silent;
}
