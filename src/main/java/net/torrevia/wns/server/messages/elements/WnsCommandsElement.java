package net.torrevia.wns.server.messages.elements;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A toast's commands: {@code <commands scenario="...">} with its {@code <command>} elements.
 */
public class WnsCommandsElement {
  @XmlAttribute
  public String scenario;

  /**
   * Each item becomes its own <command> element, with no wrapper.
   */
  public List<WnsCommandElement> command;
}
