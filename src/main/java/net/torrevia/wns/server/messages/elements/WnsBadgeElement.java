package net.torrevia.wns.server.messages.elements;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The badge payload: {@code <badge value="..."/>}, a number or a glyph name.
 */
@XmlRootElement(name = "badge")
public class WnsBadgeElement {
  /**
   * Holds a count or a glyph name; a count of 7 is written as value="7".
   */
  @XmlAttribute
  public String value;

  /**
   * Each constant holds the glyph's schema name, which toString() returns.
   */
  public enum Value {
    NONE("none"),
    ACTIVITY("activity"),
    ALARM("alarm"),
    ALERT("alert"),
    ATTENTION("attention"),
    AVAILABLE("available"),
    AWAY("away"),
    BUSY("busy"),
    ERROR("error"),
    /**
     * The schema spells this newMessage, so name() would give the wrong string; always write
     * toString().
     */
    NEWMESSAGE("newMessage"),
    PAUSED("paused"),
    PLAYING("playing"),
    UNAVAILABLE("unavailable");

    private final String name;

    private Value(String s) {
      name = s;
    }

    public String toString() {
      return name;
    }
  }
}
