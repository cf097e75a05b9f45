/**
 * A player profile.
 */
public final class Profile {
  public String name;

  public Profile(String name) {
    this.name = name;
  }
}
