/*
 * Holds the settings for a strategy optimization run: the metric, the optimizer, the genetic
 * tuning numbers, and the candidate values for each parameter, keyed by parameter id. Five
 * LinkedHashMaps hold lists of enum or Boolean values and numeric ranges. Callers fill them with
 * the setters and read them back one id at a time, or all together through getEntries. Settings
 * are read from an XML element by readXml, and written as name/value pairs by getNVPs, which
 * fromJSON reads back under the same short keys. deepCopy and clone give an instance whose lists
 * and ranges can be edited without touching the source.
 */
package com.melsanex.platform.ui.strategy_analysis;

import com.melsanex.common.ComboItem;
import com.melsanex.common.Util;
import com.melsanex.common.util.Copyable;
import com.melsanex.common.util.JsonUtil;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.Enums.OptimizeMetric;
import com.melsanex.platform.common.Enums.Optimizer;
import com.melsanex.platform.sdk.common.Enums.BarInput;
import com.melsanex.platform.sdk.common.Enums.MAMethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class OptimizeSettings implements JsonUtil, Copyable {
	/**
	 * These defaults stay in place whenever readXml meets a missing or empty attribute, whereas
	 * fromJSON sets every one of these scalars from its key.
	 */
	private OptimizeMetric metric = OptimizeMetric.NET_PROFIT;
	private Optimizer optimizer = Optimizer.EXHAUSTIVE;
	private int maxResults = 10, generations = 5, populationSize = 25, eliteSize = 2;
	private double crossOverProbability = .5, mutationProbability = .2, mutationStrength = .25;
	/**
	 * Each map is keyed by parameter id: inputValues holds lists of BarInput, methodValues lists
	 * of MAMethod and boolValues lists of Boolean, as readXml and fromJSON fill them.
	 * LinkedHashMap keeps insertion order, so getEntries and getNVPs list ids in the order they
	 * were first put.
	 */
	private Map inputValues = new LinkedHashMap();
	private Map methodValues = new LinkedHashMap();
	/**
	 * doubleRanges and intRanges map an id to a single DoubleRange or IntRange built from a min,
	 * max and step.
	 */
	private Map doubleRanges = new LinkedHashMap();
	private Map intRanges = new LinkedHashMap();
	private Map boolValues = new LinkedHashMap();
	
	public OptimizeSettings() {}
	
	public OptimizeMetric getMetric() {
		return metric;
	}
	
	public void setMetric(OptimizeMetric metric) {
		this.metric = metric;
	}
	
	public Optimizer getOptimizer() {
		return optimizer;
	}
	
	public void setOptimizer(Optimizer optimizer) {
		this.optimizer = optimizer;
	}
	
	public int getMaxResults() {
		return maxResults;
	}
	
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}
	
	public int getGenerations() {
		return generations;
	}
	
	public void setGenerations(int generations) {
		this.generations = generations;
	}
	
	public int getPopulationSize() {
		return populationSize;
	}
	
	public void setPopulationSize(int populationSize) {
		this.populationSize = populationSize;
	}
	
	public double getCrossOverProbability() {
		return crossOverProbability;
	}
	
	public void setCrossOverProbability(double crossOverProbability) {
		this.crossOverProbability = crossOverProbability;
	}
	
	public double getMutationProbability() {
		return mutationProbability;
	}
	
	public void setMutationProbability(double mutationProbability) {
		this.mutationProbability = mutationProbability;
	}
	
	public double getMutationStrength() {
		return mutationStrength;
	}
	
	public void setMutationStrength(double mutationStrength) {
		this.mutationStrength = mutationStrength;
	}
	
	public int getEliteSize() {
		return eliteSize;
	}
	
	public void setEliteSize(int eliteSize) {
		this.eliteSize = eliteSize;
	}

	/**
	 * Returns null for an id that was never set; otherwise it returns the stored list itself, so
	 * changes to it change these settings.
	 */
	public List getInputValues(String inputId) {
		return (List)inputValues.get(inputId);
	}
	
	/**
	 * Replaces any list already held under inputId; the list is stored as given, not copied.
	 */
	public void setInputValues(String inputId, List values) {
		inputValues.put(inputId, values);
	}

	public List getMethodValues(String methodId) {
		return (List)methodValues.get(methodId);
	}
	
	public void setMethodValues(String methodId, List values) {
		methodValues.put(methodId, values);
	}

	public List getBoolValues(String id) {
		return (List)boolValues.get(id);
	}
	
	public void setBoolValues(String id, List values) {
		boolValues.put(id, values);
	}

	/**
	 * Returns null when no range was set for the id, and getIntRange behaves the same way.
	 */
	public DoubleRange getDoubleRange(String id) {
		return (DoubleRange)doubleRanges.get(id);
	}
	
	public void setDoubleRange(String id, DoubleRange range) {
		doubleRanges.put(id, range);
	}

	public IntRange getIntRange(String id) {
		return (IntRange)intRanges.get(id);
	}
	
	public void setIntRange(String id, IntRange range) {
		intRanges.put(id, range);
	}
	
	/**
	 * Builds one ComboItem per stored id, pairing the id with its range or value list. Groups come
	 * in a fixed order (double ranges, int ranges, booleans, inputs, methods), each in insertion
	 * order. For example, one double range "a" and one input list "b" give [a→range, b→list]. An
	 * id present in two maps yields two items.
	 */
	public List getEntries() {
		List list = new ArrayList();
		for (String key : (Set<String>)doubleRanges.keySet())
			list.add(new ComboItem(key, doubleRanges.get(key)));
		for (String key : (Set<String>)intRanges.keySet())
			list.add(new ComboItem(key, intRanges.get(key)));
		for (String key : (Set<String>)boolValues.keySet())
			list.add(new ComboItem(key, boolValues.get(key)));
		for (String key : (Set<String>)inputValues.keySet())
			list.add(new ComboItem(key, inputValues.get(key)));
		for (String key : (Set<String>)methodValues.keySet())
			list.add(new ComboItem(key, methodValues.get(key)));
		return list;
	}

	/**
	 * Replaces only the five maps with new LinkedHashMaps holding the other's entries. The value
	 * lists and range objects are shared with other, and metric, optimizer and the genetic numbers
	 * keep their current values.
	 */
	public void copyFrom(OptimizeSettings other) {
		inputValues = new LinkedHashMap(other.inputValues);
		methodValues = new LinkedHashMap(other.methodValues);
		doubleRanges = new LinkedHashMap(other.doubleRanges);
		intRanges = new LinkedHashMap(other.intRanges);
		boolValues = new LinkedHashMap(other.boolValues);
	}

	/**
	 * super.clone copies every scalar field and, at first, the map references, so each map is then
	 * rebuilt to stop the two instances sharing it. Value lists get fresh ArrayLists and ranges go
	 * through their copy method, so editing a list or range on the copy leaves this instance as it
	 * was. The enum and Boolean elements inside the lists are shared, as they cannot change.
	 */
	public OptimizeSettings deepCopy() {
		try {
			OptimizeSettings settings = (OptimizeSettings)super.clone();
			settings.inputValues = new LinkedHashMap();
			for (String key : (Set<String>)inputValues.keySet())
				settings.inputValues.put(key, new ArrayList((Collection)inputValues.get(key)));
			settings.methodValues = new LinkedHashMap();
			for (String key : (Set<String>)methodValues.keySet())
				settings.methodValues.put(key, new ArrayList((Collection)methodValues.get(key)));
			settings.boolValues = new LinkedHashMap();
			for (String key : (Set<String>)boolValues.keySet())
				settings.boolValues.put(key, new ArrayList((Collection)boolValues.get(key)));
			settings.doubleRanges = new LinkedHashMap();
			for (String key : (Set<String>)doubleRanges.keySet())
				settings.doubleRanges.put(key, ((DoubleRange)doubleRanges.get(key)).copy());
			settings.intRanges = new LinkedHashMap();
			for (String key : (Set<String>)intRanges.keySet())
				settings.intRanges.put(key, ((IntRange)intRanges.get(key)).copy());
			return settings;
		}
		catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Equality is decided by the five maps, each checked with Util.compare, returning false at the
	 * first one that differs.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (obj == this) return true;
		if (!(obj instanceof OptimizeSettings)) return false;
		OptimizeSettings other = (OptimizeSettings)obj;
		if (!Util.compare(inputValues, other.inputValues)) return false;
		if (!Util.compare(methodValues, other.methodValues)) return false;
		if (!Util.compare(doubleRanges, other.doubleRanges)) return false;
		if (!Util.compare(intRanges, other.intRanges)) return false;
		if (!Util.compare(boolValues, other.boolValues)) return false;
		return true;
	}

	/**
	 * Scalar attributes are applied only when present and non-empty, and a name that is not an
	 * Optimizer or OptimizeMetric constant makes valueOf throw IllegalArgumentException. Child
	 * sections add to or overwrite entries in the existing maps without clearing them, so ids
	 * loaded earlier but absent here remain.
	 */
	public void readXml(Element node) {
		String optimizer = node.getAttribute("optimizer");
		if (!Util.isEmpty(optimizer))
			this.optimizer = Optimizer.valueOf(optimizer);
		String metric = node.getAttribute("metric");
		if (!Util.isEmpty(metric))
			this.metric = OptimizeMetric.valueOf(metric);
		String max = node.getAttribute("max_results");
		if (!Util.isEmpty(max))
			this.maxResults = Util.toInt(max);
		String gen = node.getAttribute("generations");
		if (!Util.isEmpty(gen))
			this.generations = Util.toInt(gen);
		String pop = node.getAttribute("populationSize");
		if (!Util.isEmpty(pop))
			this.populationSize = Util.toInt(pop);
		String cop = node.getAttribute("crossOverProbability");
		if (!Util.isEmpty(cop))
			this.crossOverProbability = Util.toDouble(cop);
		String mp = node.getAttribute("mutationProbability");
		if (!Util.isEmpty(mp))
			this.mutationProbability = Util.toDouble(mp);
		String ms = node.getAttribute("mutationStrength");
		if (!Util.isEmpty(ms))
			this.mutationStrength = Util.toDouble(ms);
		String es = node.getAttribute("eliteSize");
		if (!Util.isEmpty(es))
			this.eliteSize = Util.toInt(es);

		// Each input element's values attribute is a comma-separated list of BarInput constant
		// names; two names separated by a comma store a two-element list under that element's name
		// attribute.
		Element n = XmlUtil.getChild("inputs", node);
		if (n != null) {
			List<Element> nodes = XmlUtil.getChildren("input", n);
			for (Element e : nodes) {
				List values = new ArrayList();
				for (String val : (List<String>)Util.tokenize(e.getAttribute("values"), ','))
					values.add(BarInput.valueOf(val));
				inputValues.put(e.getAttribute("name"), values);
			}
		}
		n = XmlUtil.getChild("ma_methods", node);
		if (n != null) {
			List<Element> nodes = XmlUtil.getChildren("ma_method", n);
			for (Element e : nodes) {
				List values = new ArrayList();
				for (String val : (List<String>)Util.tokenize(e.getAttribute("values"), ','))
					values.add(MAMethod.valueOf(val));
				methodValues.put(e.getAttribute("name"), values);
			}
		}
		n = XmlUtil.getChild("boolean_values", node);
		if (n != null) {
			List<Element> nodes = XmlUtil.getChildren("boolean_value", n);
			for (Element e : nodes) {
				List values = new ArrayList();
				for (String val : (List<String>)Util.tokenize(e.getAttribute("values"), ','))
					values.add(Util.toBoolean(val));
				boolValues.put(e.getAttribute("name"), values);
			}
		}
		n = XmlUtil.getChild("double_values", node);
		if (n != null) {
			List<Element> nodes = XmlUtil.getChildren("double_value", n);
			for (Element e : nodes) {
				DoubleRange range = new DoubleRange(Util.toDouble(e.getAttribute("min")), Util.toDouble(e.getAttribute("max")), Util.toDouble(e.getAttribute("step")));
				doubleRanges.put(e.getAttribute("name"), range);
			}
		}
		n = XmlUtil.getChild("int_values", node);
		if (n != null) {
			List<Element> nodes = XmlUtil.getChildren("int_value", n);
			for (Element e : nodes) {
				IntRange range = new IntRange(Util.toInt(e.getAttribute("min")), Util.toInt(e.getAttribute("max")), Util.toInt(e.getAttribute("step")));
				intRanges.put(e.getAttribute("name"), range);
			}
		}
	}
	
	/**
	 * Emits the scalars under short keys (max, pop, cop, mp, ms, es) that fromJSON reads back,
	 * then one list per map group. Each value list becomes a single comma-joined string, and lists
	 * that Util.isEmpty reports empty are left out. Ranges are written as separate min, max and
	 * step numbers, skipping ids mapped to null.
	 */
	@Override
	public List getNVPs() {
		List list = Util.list(nvp("optimizer", optimizer), nvp("metric", metric),
				nvp("max", maxResults), nvp("generations", generations),
				nvp("pop", populationSize), nvp("cop", crossOverProbability),
				nvp("mp", mutationProbability), nvp("ms", mutationStrength),
				nvp("es", eliteSize));

		List brList = Util.list();
		for (String name : (Set<String>)inputValues.keySet()) {
			if (Util.isEmpty((Collection)inputValues.get(name)))
				continue;
			brList.add(jsonObject(nvpString("name", name),
					nvpString("values", Util.separate((Collection)inputValues.get(name), ","))));
		}
		// The group names inputs, methods, boolValues, doubleValues and intValues must match the
		// names fromJSON reads.
		list.add(nvpList("inputs", brList));
		brList.clear();
		for (String name : (Set<String>)methodValues.keySet()) {
			if (Util.isEmpty((Collection)methodValues.get(name)))
				continue;
			brList.add(jsonObject(nvpString("name", name),
					nvpString("values", Util.separate((Collection)methodValues.get(name), ","))));
		}
		list.add(nvpList("methods", brList));
		brList.clear();
		for (String name : (Set<String>)boolValues.keySet()) {
			if (Util.isEmpty((Collection)boolValues.get(name)))
				continue;
			brList.add(jsonObject(nvpString("name", name),
					nvpString("values", Util.separate((Collection)boolValues.get(name), ","))));
		}
		list.add(nvpList("boolValues", brList));
		
		brList.clear();
		for (String name : (Set<String>)doubleRanges.keySet()) {
			DoubleRange range = (DoubleRange)doubleRanges.get(name);
			if (range == null) continue;
			brList.add(jsonObject(nvpString("name", name), nvp("min", range.getMin()),
					nvp("max", range.getMax()), nvp("step", range.getStep())));
		}
		list.add(nvpList("doubleValues", brList));
		brList.clear();
		for (String name : (Set<String>)intRanges.keySet()) {
			IntRange range = (IntRange)intRanges.get(name);
			if (range == null) continue;
			brList.add(jsonObject(nvpString("name", name), nvp("min", range.getMin()),
					nvp("max", range.getMax()), nvp("step", range.getStep())));
		}
		list.add(nvpList("intValues", brList));
		return list;
	}
	
	/**
	 * Unlike readXml, every scalar key is read unconditionally, and each map is cleared before its
	 * group is loaded, so the result reflects only this JSON. Value strings are split on ',' with
	 * Util.tokenize and turned back into values through valueOf or Util.toBooleanObj, reversing
	 * the joining done in getNVPs.
	 */
	@Override
	public void fromJSON(JSONObject json) {
		optimizer = Optimizer.valueOf(json.str("optimizer"));
		metric = OptimizeMetric.valueOf(json.str("metric"));
		maxResults = json.getInt("max");
		generations = json.getInt("generations");
		populationSize = json.getInt("pop");
		crossOverProbability = json.getDouble("cop");
		mutationProbability = json.getDouble("mp");
		mutationStrength = json.getDouble("ms");
		eliteSize = json.getInt("es");
		
		inputValues.clear();
		for (JSONObject obj : (List<JSONObject>)json.getObjList("inputs")) {
			List values = new ArrayList();
			for (String val : (List<String>)Util.tokenize(obj.str("values"), ','))
				values.add(BarInput.valueOf(val));
			inputValues.put(obj.str("name"), values);
		}
		methodValues.clear();
		for (JSONObject obj : (List<JSONObject>)json.getObjList("methods")) {
			List values = new ArrayList();
			for (String val : (List<String>)Util.tokenize(obj.str("values"), ','))
				values.add(MAMethod.valueOf(val));
			methodValues.put(obj.str("name"), values);
		}
		boolValues.clear();
		for (JSONObject obj : (List<JSONObject>)json.getObjList("boolValues")) {
			List values = new ArrayList();
			for (String val : (List<String>)Util.tokenize(obj.str("values"), ','))
				values.add(Util.toBooleanObj(val));
			boolValues.put(obj.str("name"), values);
		}
		doubleRanges.clear();
		for (JSONObject obj : (List<JSONObject>)json.getObjList("doubleValues")) {
			DoubleRange range = new DoubleRange(obj.getDouble("min"), obj.getDouble("max"), obj.getDouble("step"));
			doubleRanges.put(obj.str("name"), range);
		}
		intRanges.clear();
		for (JSONObject obj : (List<JSONObject>)json.getObjList("intValues")) {
			IntRange range = new IntRange(obj.getInt("min"), obj.getInt("max"), obj.getInt("step"));
			intRanges.put(obj.str("name"), range);
		}
	}
	
	/**
	 * Gives the same deep copy as deepCopy, including its null result when cloning fails.
	 */
	@Override public Object clone() { return deepCopy(); }
}
