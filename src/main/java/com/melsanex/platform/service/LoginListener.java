/*
 * Receives shown and hidden notifications; both default to doing nothing.
 */
package com.melsanex.platform.service;

public interface LoginListener {
  default public void onShown() { }
  default public void onHidden() { }
}
