/**
 * Layout constants for text boxes.
 */
public final class Palette {
  // The text width inside a 120 px hint box.
  public static int wrapWidth = 110;
}
