package com.melsanex.platform.ui.console.dock;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.ui.watchlist.WatchListSettings;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Opening the watch list or the orders panel runs its licence check; with no licence key in the
 * workspace the check ends the program, so the panel is never shown. Each runs in a child JVM.
 */
class LicenceCheckTest
{
  /** The child: opens the panel named by the argument and says so if it survives. */
  public static void main(String[] args) throws Exception
  {
    Platform.startup(() -> { });
    Platform.runLater(() -> {
      if (args[0].equals("watchList"))
      {
        WatchList wl = new WatchList(1);
        wl.setName("Main");
        new WatchListPanel(new WatchListSettings(wl));
      }
      else new OrdersPanel();
      System.out.println("PANEL OPENED");
      System.exit(3);
    });
  }

  @ParameterizedTest
  @ValueSource(strings = { "watchList", "orders" })
  void panelWithoutLicenceKeyEndsTheProgram(String panel) throws Exception
  {
    ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), LicenceCheckTest.class.getName(), panel);
    pb.redirectErrorStream(true);
    Process p = pb.start();
    String out = new String(p.getInputStream().readAllBytes());
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, p.exitValue(), out);
    assertFalse(out.contains("PANEL OPENED"), out);
    assertTrue(out.contains(panel.equals("orders") ? "OrdersPanel()" : "DockableWatchList()"), out);
  }
}
