package drawing;

import app.drawing.ComponentModel;
import com.melsanex.platform.common.Enums.WaveDegree;
import com.melsanex.platform.common.Enums.WaveType;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;

import wave.WaveFigure;

/** An Elliott wave count: the points of its waves (by wave type) and its degree. */
public class WaveDataModel extends ComponentModel
{
  public WaveDataModel() {}

  public WaveDataModel(WaveDegree degree) { set("degree", degree); }

  public WaveDegree getWaveDegree() { return (WaveDegree) get("degree"); }

  public HitResult getWave(WaveType type) { return getCoordinate(type.coordinate); }
  public void setWave(WaveType type, HitResult hr) { setCoordinate(type.coordinate, hr); }

  @Override
  public String getTypeName() { return "wave"; }

  @Override
  public Figure createFigure(DrawableArea area) { return new WaveFigure(this, (Graph) area); }

  @Override
  public boolean isMultiPoint() { return true; }

  @Override
  public com.melsanex.platform.databean.Settings.Definition getDefinition() { return DEFINITION; }

  /** The component keys and the degree, so the degree is saved and read back with the points. */
  private static final com.melsanex.platform.databean.Settings.Definition DEFINITION = new com.melsanex.platform.databean.Settings.Definition()
  {
    @Override
    protected void doMapping()
    {
      copyFrom(new ComponentModel() {}.getDefinition());
      map("degree", WaveDegree.class, null);
    }
  };
}
