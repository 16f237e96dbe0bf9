/** A timed effect on an actor, one of GameScreen.effectPool's 25 records. */
public class Effect {
  public int duration;

  public int unit;

  public int kind;

  /**
   * Start stamp on GameScreen.smoothTime's clock; countActive ages effects against it.
   */
  public int time;
}
