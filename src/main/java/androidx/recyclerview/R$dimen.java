/*
 * Holds integer resource identifiers for the three fast-scroll dimension values.
 */
package androidx.recyclerview;

public final class R$dimen {
  public static final int fastscroll_default_thickness = 2131099841;
  
  public static final int fastscroll_margin = 2131099842;
  
  public static final int fastscroll_minimum_range = 2131099843;
}
