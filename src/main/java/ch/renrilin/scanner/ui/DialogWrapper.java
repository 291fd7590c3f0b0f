package ch.renrilin.scanner.ui;

/**
 * Common interface for different dialogs implemenatations (builtin android or
 * custom)
 */

public interface DialogWrapper {
  
  /** Shows the dialog */
  public void show();
  
  /** Dismisses the dialog */
  public void dismiss();
  
}
