package net.torrevia.wns.server.messages.elements;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The tile payload: {@code <tile><visual>...</visual></tile>}.
 */
@XmlRootElement(name = "tile")
public class WnsTileElement {
  /**
   * Required: the tile builder throws IllegalArgumentException without it.
   */
  public WnsVisualElement visual;
}
