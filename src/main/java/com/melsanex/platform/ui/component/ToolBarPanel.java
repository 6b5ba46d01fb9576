package com.melsanex.platform.ui.component;

import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.common.PlatformFlags;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;

/** The tools at the bottom of a window: the link that ties it to other windows, when links are offered. */
public class ToolBarPanel extends HBox
{
  public ToolBarPanel(ObjectProperty<ChartLink> chartLink, boolean compact)
  {
    super(4);
    if (!PlatformFlags.isChartLinkEnabled()) return;
    ComboBox<ChartLink> link = new ComboBox<>();
    link.getItems().add(null);
    link.getItems().addAll(ChartLink.values());
    link.valueProperty().bindBidirectional(chartLink);
    getChildren().add(link);
  }
}
