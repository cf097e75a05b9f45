/*
 * Wraps one proportional MIDP font and a fixed colour. The draw method sets both on the Graphics
 * before every string, so whatever an earlier caller left set does not carry over. The width and
 * lineHeight methods measure with that same font, so callers can lay text out before drawing it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A system font in one colour.
 */
public final class GameFont {
  private final Font font;
  private final int color;

  public GameFont(int style, int size, int color) {
    this.font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
    this.color = color;
  }

  /**
   * The anchor is MIDP's; 0 means TOP|LEFT.
   */
  public void draw(Graphics g, String text, int x, int y, int anchor) {
    g.setFont(this.font);
    g.setColor(this.color);
    g.drawString(text, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
  }

  public int width(String text) {
    return this.font.stringWidth(text);
  }

  public int lineHeight() {
    return this.font.getHeight();
  }
}
