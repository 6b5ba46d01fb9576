package actions;

import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.ThemeManager;

import java.util.function.Function;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.MenuButton;

/** A tool bar action that opens a node below its button (a filter, a search), and what it does when chosen. */
public class ActionButtonSpec
{
  private final Action action;
  private final Function<Node, Node> nodeFactory;
  private final EventHandler<ActionEvent> handler;

  public ActionButtonSpec(Action action, Function<Node, Node> nodeFactory, EventHandler<ActionEvent> handler)
  {
    this.action = action;
    this.nodeFactory = nodeFactory;
    this.handler = handler;
  }

  public Action getAction() { return action; }

  /** The button of the action for the panel. */
  public Node createButton(Node panel)
  {
    MenuButton b = new MenuButton(ThemeManager.translate(action.name()));
    b.setOnShowing(e -> b.getItems().setAll(new CustomMenuItem(nodeFactory.apply(panel), false)));
    b.setOnAction(handler);
    b.getItems().add(new CustomMenuItem(new javafx.scene.control.Label(), false));
    return b;
  }
}
