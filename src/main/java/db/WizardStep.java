package db;

import com.melsanex.platform.common.MessageBundle;

import controls.ColumnMenuItemSource;

import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

/**
 * One page of a wizard: its content, the pages before and after it (by the wizard's page keys, null
 * for none), a message at its top, and whether the wizard may finish from it.
 */
public abstract class WizardStep implements ColumnMenuItemSource
{
  private final Object panel, previous, next;
  private String message;
  private double messageWidth;
  private boolean canFinish;
  /** The wizard the page is shown in; set when the wizard takes the page. */
  protected Stage wizard;

  protected WizardStep(Object panel, Object previous, Object next)
  {
    this.panel = panel;
    this.previous = previous;
    this.next = next;
  }

  public Object getPanel() { return panel; }
  public Object getPrevious() { return previous; }
  public Object getNext() { return next; }

  public void setWizard(Stage wizard) { this.wizard = wizard; }

  /** The message shown above the page (a message key) and its width. */
  public void setMessage(String key, double width)
  {
    message = key;
    messageWidth = width;
  }

  public String getMessage() { return message == null ? null : getString(message); }

  public double getMessageWidth() { return messageWidth; }

  public void setCanFinish(boolean b) { canFinish = b; }
  public boolean canFinish() { return canFinish; }

  /** Called when the page is shown. */
  public void onActivate() { }

  /** Writes the page's values to what the wizard edits. */
  public void commit() { }

  /** False while the page's values cannot be taken. */
  public boolean isValid() { return true; }

  protected abstract Pane getContent();

  /** The page as the wizard shows it. */
  public Pane getPane() { return getContent(); }

  @Override
  public Node getAnchorNode() { return getContent(); }

  public String getString(String key, Object... args) { return MessageBundle.format(key, args); }
}
