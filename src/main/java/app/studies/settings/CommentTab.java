/*
 * Edits a comment's text in one text area seeded from the current text. A change is reported while
 * the area and the stored text differ, and apply writes the area's text back to the comment.
 */
package app.studies.settings;

import config.ConfigDialog;
import config.ConfigPage;

import com.melsanex.common.Util;

import javafx.scene.control.TextArea;

class CommentTab extends ConfigPage {
  final CommentSettingsPage owner;

  public CommentTab(CommentSettingsPage owner, ConfigDialog dialog) {
    this.owner = owner;
    super(dialog, "TAB_GENERAL", "MSG_COMPONENT_COMMENT");
  }

  @Override
  protected void buildControls() {
    TextArea ta = createTextArea(Util.toString(owner.getSettings().getComment().getText()), true);
    addFull(ta);

    // Compares against the live stored text on each check, so reverting the edit by hand clears
    // the change.
    addChangeRule(() -> ! Util.compare(ta.getText(), owner.getSettings().getComment().getText()));
    addApplyAction(() -> owner.getSettings().getComment().setText(ta.getText()));
  }
}
