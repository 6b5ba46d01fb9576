package layout;

import javafx.scene.Node;

/** One row of a settings column: a label (a text key, or none) and its control. */
public class ColumnFormat
{
  private final String labelKey;
  private final Node node;

  public ColumnFormat(String labelKey, Node node)
  {
    this.labelKey = labelKey;
    this.node = node;
  }

  /** A row of a control alone (a check box carrying its own text). */
  public ColumnFormat(Node node) { this(null, node); }

  public String getLabelKey() { return labelKey; }
  public Node getNode() { return node; }
}
