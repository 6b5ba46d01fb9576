package com.melsanex.platform.databean;

import com.melsanex.common.Enums.DayOfWeek;
import com.melsanex.platform.common.Enums.BackAdjustMethod;
import com.melsanex.platform.common.Enums.RollMethod;
import com.melsanex.platform.common.Enums.RollWeekOfMonth;

import org.json.JSONObject;

/**
 * When a continuous futures chart rolls to the next contract: so many days (business days when
 * businessDays is set) before a day that the method names, e.g. the start of the contract month,
 * a day of the month, or a weekday of a week of the month.
 */
public class RollSettings extends Settings
{
  private static final Definition definition = new Definition() {
    @Override
    protected void doMapping()
    {
      map("rollMethod", RollMethod.NONE);
      map("adjustMethod", BackAdjustMethod.class);
      map("days", 0);
      map("dayOfMonth", 0);
      map("weekOfMonth", RollWeekOfMonth.class);
      map("dayOfWeek", DayOfWeek.class);
      map("businessDays", false);
    }
  };

  public RollSettings() {}

  public RollSettings(JSONObject json) { fromJSON(json); }

  @Override
  protected Definition getDefinition() { return definition; }

  /** Days before the day the method names, e.g. the start of the month. */
  public static RollSettings of(RollMethod method, int days, boolean businessDays)
  {
    return of(method, null, null, 0, days, businessDays);
  }

  /** Days before a weekday of a week of the month, e.g. the third Friday. */
  public static RollSettings of(RollMethod method, RollWeekOfMonth week, DayOfWeek day, int days, boolean businessDays)
  {
    return of(method, week, day, 0, days, businessDays);
  }

  /** Days before a day of the month. */
  public static RollSettings of(RollMethod method, int dayOfMonth, int days, boolean businessDays)
  {
    return of(method, null, null, dayOfMonth, days, businessDays);
  }

  private static RollSettings of(RollMethod method, RollWeekOfMonth week, DayOfWeek day, int dayOfMonth, int days, boolean businessDays)
  {
    RollSettings rs = new RollSettings();
    rs.setRollMethod(method);
    rs.set("weekOfMonth", week);
    rs.set("dayOfWeek", day);
    rs.set("dayOfMonth", dayOfMonth);
    rs.setDays(days);
    rs.set("businessDays", businessDays);
    return rs;
  }

  public void setRollMethod(RollMethod method) { set("rollMethod", method); }
  public RollMethod getRollMethod() { return (RollMethod) get("rollMethod"); }
  public void setAdjustMethod(BackAdjustMethod method) { set("adjustMethod", method); }
  public void setDays(Integer days) { set("days", days); }

  @Override
  public RollSettings clone() { return (RollSettings) super.clone(); }
}
