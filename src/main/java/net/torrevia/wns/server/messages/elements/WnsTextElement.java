package net.torrevia.wns.server.messages.elements;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * One text line of a binding: {@code <text id="1">...</text>}.
 */
public class WnsTextElement {
  @XmlAttribute
  public Integer id;

  /**
   * This becomes the element's text content, escaped as XML.
   */
  @XmlValue
  public String value;
}
