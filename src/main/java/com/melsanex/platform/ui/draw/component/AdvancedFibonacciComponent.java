package com.melsanex.platform.ui.draw.component;

import app.studies.settings.AdvancedFibonacciSettingsDialog;
import app.studies.settings.StudySettingsPage;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.Graph;

import model.BaseDataModel;

/** An advanced Fibonacci drawing (a ratio grid); its settings are the advanced Fibonacci dialog. */
public abstract class AdvancedFibonacciComponent extends RatioComponent
{
  protected AdvancedFibonacciComponent(BaseDataModel model, Graph graph) { super(model, graph, Enums.Feature.ADV_FIBONACCI); }

  @Override
  public StudySettingsPage createStateHandler() { return new AdvancedFibonacciSettingsDialog(this); }
}
