package net.torrevia.wns.server.messages.elements;

import java.util.List;

/**
 * The visual part of a tile or toast: one {@code <binding>} per template.
 */
public class WnsVisualElement {
  /**
   * Each item is written as a <binding> element inside <visual>.
   */
  public List<WnsBindingElement> binding;
}
