/**
 * Device settings read from the strings table.
 */
public final class Settings {
  public static int region;

  public static void load() {
    region = Strings.lookupNumber("REGION", 0);
  }
}
