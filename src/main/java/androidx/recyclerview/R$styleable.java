/*
 * Lists the RecyclerView attribute identifiers as one array, with index constants giving each
 * attribute's position in that array.
 */
package androidx.recyclerview;

public final class R$styleable {
  public static final int[] RecyclerView = new int[] { 
      16842948, 16842987, 16842993, 2130903264, 2130903265, 2130903266, 2130903267, 2130903268, 2130903396, 2130903617, 
      2130903661, 2130903667 };
  
  /**
   * Indexes follow array order, not declaration order: android_orientation is 0, clipToPadding 1
   * and descendantFocusability 2. Example: RecyclerView_spanCount = 10 selects the eleventh entry
   * of RecyclerView.
   */
  public static final int RecyclerView_android_clipToPadding = 1;
  
  public static final int RecyclerView_android_descendantFocusability = 2;
  
  public static final int RecyclerView_android_orientation = 0;
  
  public static final int RecyclerView_fastScrollEnabled = 3;
  
  public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
  
  public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
  
  public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
  
  public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
  
  public static final int RecyclerView_layoutManager = 8;
  
  public static final int RecyclerView_reverseLayout = 9;
  
  public static final int RecyclerView_spanCount = 10;
  
  public static final int RecyclerView_stackFromEnd = 11;
}
