package net.torrevia.wns.server.messages.elements;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The toast payload: {@code <toast launch="..." duration="...">} with its visual, audio and
 * commands.
 */
@XmlRootElement(name = "toast")
public class WnsToastElement {
  @XmlAttribute
  public String launch;

  /**
   * A plain string that holds Duration.toString(), e.g. "long" for LONG.
   */
  @XmlAttribute
  public String duration;

  /**
   * Required: building a toast without it throws IllegalArgumentException.
   */
  public WnsVisualElement visual;

  public WnsAudioElement audio;

  public WnsCommandsElement commands;

  /**
   * Each constant holds the value of the duration attribute, which toString() returns.
   */
  public enum Duration {
    SHORT("short"),
    LONG("long");

    private final String name;

    private Duration(String s) {
      name = s;
    }

    public String toString() {
      return name;
    }
  }
}
