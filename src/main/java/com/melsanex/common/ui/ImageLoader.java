package com.melsanex.common.ui;

import java.io.InputStream;

import javafx.scene.image.Image;

/** Images shipped with the program, by their path among the resources. */
public class ImageLoader
{
  /** The image, or null when the program ships none under the path. */
  public static Image getImage(String path)
  {
    InputStream in = ImageLoader.class.getResourceAsStream("/" + path);
    return in == null ? null : new Image(in);
  }
}
