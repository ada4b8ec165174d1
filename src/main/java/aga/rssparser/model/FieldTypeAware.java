/*
 * Base for models classifying tag names: none is text unless overridden, and "enclosure", in any
 * letter case, is an enclosure.
 */
package aga.rssparser.model;

public abstract class FieldTypeAware {

  private static final String ENCLOSURE = "enclosure";

  public boolean isTextTag(String tagName) {
    return false;
  }

  public boolean isEnclosure(String tagName) {
    return ENCLOSURE.equalsIgnoreCase(tagName);
  }
}
