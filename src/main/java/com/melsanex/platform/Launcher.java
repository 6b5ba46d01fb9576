package com.melsanex.platform;

import javafx.application.Application;

/** The program's start. JavaFX needs a main class that is not the Application itself. */
public class Launcher
{
  public static void main(String[] args)
  {
    Application.launch(PlatformApp.class, args);
  }
}
