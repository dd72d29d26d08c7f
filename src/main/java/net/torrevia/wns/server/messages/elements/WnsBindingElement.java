package net.torrevia.wns.server.messages.elements;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A template and its {@code <text>} elements.
 */
public class WnsBindingElement {
  @XmlAttribute
  public String template;

  /**
   * Each item is written as its own <text> element.
   */
  public List<WnsTextElement> text;
}
