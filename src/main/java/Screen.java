/**
 * The size of the screen, set by Game.paint from the canvas.
 */
public final class Screen {
  public static int width = 240;
  public static int height = 320;
}
