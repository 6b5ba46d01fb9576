package com.melsanex.platform.databean.cell;

import java.util.LinkedHashSet;
import java.util.Set;

import javafx.application.Platform;

/**
 * Runs updates of the user interface on the JavaFX thread. A task posted again while it still
 * waits runs only once.
 */
public class UIUpdater
{
  /** An update of the user interface. */
  public interface Task
  {
    void run();
  }

  private static final Set<Task> pending = new LinkedHashSet<>();

  /** Runs the task soon on the JavaFX thread; posting it again before it ran changes nothing. */
  public static void postAndReplaceHighPriority(Task task)
  {
    synchronized (pending)
    {
      if (!pending.add(task)) return;
    }
    Platform.runLater(() -> {
      synchronized (pending)
      {
        pending.remove(task);
      }
      task.run();
    });
  }
}
