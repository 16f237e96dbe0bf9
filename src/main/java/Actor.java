/**
 * A node of the widget and scene tree; GameScreen.unitPool holds 250 of them and
 * GameUtil.createActor resets every field when it reuses one.
 */
public class Actor {
  /**
   * Reset by GameUtil.createActor on reuse, so a reused actor keeps nothing from its last use.
   */
  public boolean free;

  public int id;

  /** Parent id, -1 for the root. */
  public int parent;

  /**
   * Holds actor ids, not pool indexes. Canvas2.childIndex maps each one through
   * GameUtil.indexOfActor, and only the first childCount are used.
   */
  public int[] childIds;

  public int childCount;

  public int kind;

  public int[] data;

  public int dataCount;

  public int[] attributes;

  public int attributeCount;

  public int depth;

  public int width;

  public int height;

  public int offsetX;

  public int offsetY;

  public String label;

  public int flags;

  public int flagMask;

  public int[] transform;

  public int[] flagTimes;

  public int state;

  public Object payload;

  public int tag;

  public int order;

  public int mode;
}
