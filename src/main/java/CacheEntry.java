/** The file name of one of the 12 data layers (GameScreen.layers). */
public class CacheEntry {
  public String name;
}
