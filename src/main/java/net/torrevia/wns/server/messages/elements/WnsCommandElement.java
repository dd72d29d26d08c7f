package net.torrevia.wns.server.messages.elements;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One toast command: {@code <command id="..." arguments="..."/>}.
 */
public class WnsCommandElement {
  /**
   * An attribute left null is not written.
   */
  @XmlAttribute
  public String id;

  @XmlAttribute
  public String arguments;
}
