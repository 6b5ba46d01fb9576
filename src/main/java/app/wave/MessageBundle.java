package app.wave;

import com.melsanex.platform.common.Enums.WaveType;
import com.melsanex.platform.ui.draw.HitResult;

import java.awt.geom.Point2D;

import wave.WaveFigure;

/** A point of an Elliott wave count: the end of one wave, on the wave figure that holds it. */
public class MessageBundle
{
  private final WaveFigure chart;
  private final WaveType waveType;
  private final MessageBundle previous;

  public MessageBundle(WaveFigure chart, WaveType waveType, MessageBundle previous)
  {
    this.chart = chart;
    this.waveType = waveType;
    this.previous = previous;
  }

  /** The wave figure the point is on. */
  public WaveFigure getChart() { return chart; }

  public WaveType getWaveType() { return waveType; }

  /** The first point of the count, where its first wave starts. */
  public MessageBundle getOrigin()
  {
    MessageBundle p = this;
    while (p.previous != null) p = p.previous;
    return p;
  }

  private HitResult hit() { return chart.getWaveModel().getWave(waveType); }

  private Point2D point()
  {
    HitResult hr = hit();
    return hr == null ? new Point2D.Double() : hr.toPoint2D(chart.getGraph());
  }

  public double getX() { return point().getX(); }
  public double getY() { return point().getY(); }

  public double getPrice()
  {
    HitResult hr = hit();
    return hr == null ? 0 : hr.getValue();
  }

  /** True when the wave ends at a low: below the point before it (or, for the first, above the next). */
  public boolean isLow()
  {
    if (previous != null) return getPrice() < previous.getPrice();
    MessageBundle next = chart.getPointAfter(this);
    return next != null && getPrice() < next.getPrice();
  }
}
