package app.drawing;

import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.GuideInfo;
import com.melsanex.platform.sdk.common.Instrument;

import model.BaseDataModel;
import org.json.JSONObject;

/** Reads the study setting values that StudyModel writes as JSON. */
public class JsonSettingsReader
{
  public BarSize readBarSize(JSONObject json, String key) { return BaseDataModel.readBarSize(json, key); }

  /** A guide written by ConfigSource.writeGuide. */
  public GuideInfo readGuide(JSONObject json)
  {
    return new GuideInfo(json.getDouble("value"), json.getColor("color"), json.getFloat("width", 1f), json.getDash("dash"), json.is("enabled", true));
  }

  /** The live instrument of an instrument written by its ID; null when unknown. */
  public Instrument readSettingInstrument(JSONObject json, String key)
  {
    MWInstrument i = BaseDataModel.readInstrument(json, key);
    return i == null ? null : LiveTicker.get(i);
  }
}
