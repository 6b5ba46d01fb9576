package com.melsanex.platform.ui.component;

import javafx.scene.control.Label;

/** The last status message of a window, at its bottom right. */
public class StatusPanel extends Label
{
}
