package input;

import com.melsanex.platform.common.ConfigSource;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Enums.BarInput;

import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * A study input read from other data than the chart's bars, named by a key: the bar input and the
 * instrument key joined by ':' ("CLOSE:ES.CME"), or another study's output key.
 */
public class DataInput implements ConfigSource
{
  private String key;

  public DataInput(String key) { this.key = key; }

  public DataInput(BarInput input, MWInstrument instrument) { this(input.name() + ":" + instrument.getKey()); }

  public DataInput(JSONObject json) { fromJSON(json); }

  public String getKey() { return key; }

  /** The input's value as a template keeps it: its key. */
  public Object getValue() { return key; }

  /** The study whose output the input is; null for an input of the bars. */
  public app.drawing.StudyModel getSourceStudy(com.melsanex.platform.ui.draw.Graph graph) { return null; }

  @Override
  public List getNVPs() { return com.melsanex.common.Util.list(nvp("key", key)); }

  @Override
  public void fromJSON(JSONObject json) { key = json == null ? null : json.str("key"); }

  @Override
  public boolean equals(Object o) { return o instanceof DataInput d && Objects.equals(key, d.key); }

  @Override
  public int hashCode() { return Objects.hashCode(key); }

  @Override
  public String toString() { return key; }
}
