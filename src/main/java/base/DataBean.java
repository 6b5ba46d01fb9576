package base;

import com.melsanex.common.Util;
import com.melsanex.platform.common.ConfigSource;
import com.melsanex.platform.databean.MWInstrument;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Base of the program's beans: property access by name, change events, JSON name/value pairs,
 * copies and an end of life (destroy). A bean that keeps no state in JSON reads nothing.
 */
public class DataBean implements ConfigSource, Cloneable
{
  private PropertyChangeSupport support = new PropertyChangeSupport(this);
  protected boolean destroyed = false;

  /** The value of the bean property of that name (its getter), or null when there is none. */
  public Object getProperty(String id)
  {
    if (Util.isEmpty(id)) return null;
    try
    {
      for (PropertyDescriptor pd : java.beans.Introspector.getBeanInfo(getClass()).getPropertyDescriptors())
      {
        Method m = pd.getReadMethod();
        if (m != null && pd.getName().equals(id)) return m.invoke(this);
      }
    }
    catch (Exception ex)
    {
      Util.log.warning(getClass().getSimpleName() + "::getProperty() " + id + ": " + ex);
    }
    return null;
  }

  /** The property as text for tables; empty for none. */
  public String format(String id)
  {
    Object v = getProperty(id);
    return v == null ? "" : v.toString();
  }

  public String formatPrice(float price) { return Util.toString(price); }

  public void addPropertyChangeListener(PropertyChangeListener l) { support.addPropertyChangeListener(l); }
  public void addPropertyChangeListener(String name, PropertyChangeListener l) { support.addPropertyChangeListener(name, l); }
  public void removePropertyChangeListener(PropertyChangeListener l) { support.removePropertyChangeListener(l); }
  public void removePropertyChangeListener(String name, PropertyChangeListener l) { support.removePropertyChangeListener(name, l); }

  protected void firePropertyChange(String name, Object oldValue, Object newValue) { support.firePropertyChange(name, oldValue, newValue); }

  /** Ends the bean's life: it drops its listeners. */
  public void destroy()
  {
    destroyed = true;
    for (PropertyChangeListener l : support.getPropertyChangeListeners()) support.removePropertyChangeListener(l);
  }

  public boolean isDestroyed() { return destroyed; }

  @Override
  public void fromJSON(JSONObject json) { }

  /** A copy with its own listeners. */
  @Override
  public DataBean clone()
  {
    try
    {
      DataBean copy = (DataBean) super.clone();
      copy.support = new PropertyChangeSupport(copy);
      return copy;
    }
    catch (CloneNotSupportedException ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  // --- JSON name/value pairs (see ConfigSource) ---

  public NVP nvpStr(String name, String value) { return nvp(name, value); }
  public NVP nvpString(String name, String value) { return nvp(name, value); }
  public NVP strNvp(String name, String value) { return nvp(name, value); }
  public NVP stringPair(String name, String value) { return nvp(name, value); }
  public NVP nameValuePair(String name, Object value) { return nvp(name, value); }
  public NVP booleanPair(String name, boolean value, boolean def) { return nvp(name, value, def); }

  /** The pairs given, singly or in lists, as one list. */
  public List nvpList(Object... items)
  {
    List list = new ArrayList();
    for (Object item : Util.flattenArgs(items)) if (item != null) list.add(item);
    return list;
  }

  /** A pair whose value is the object of the pairs given. */
  public NVP nvpGroup(String name, Object... items) { return new NVP(name, nvpGroup(items)); }
  public NVP groupNvp(String name, List items) { return nvpGroup(name, items); }

  /** JSON text of the object of the pairs given. */
  public String buildJson(Object... items) { return nvpGroup(items).toString(); }

  // --- references written by toValue: an instrument by its ID, a watch list by its name ---

  /** The instrument a stored code names (its ID, else its key), or null. */
  public static MWInstrument parseCode(String code)
  {
    if (Util.isEmpty(code)) return null;
    if (code.matches("-?\\d+")) return MWInstrument.get(Util.toInt(code));
    return MWInstrument.getByKey(code);
  }

  /** The bean a stored code names: an instrument (its current contract). */
  public static DataBean resolveDataBean(String code) { return MWInstrument.resolveExpiredContract(parseCode(code)); }

  /** The instrument stored under the key, or null. */
  public static MWInstrument readInstrument(JSONObject json, String key) { return parseCode(json.str(key)); }
}
