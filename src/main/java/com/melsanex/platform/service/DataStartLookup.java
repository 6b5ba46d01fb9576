package com.melsanex.platform.service;

import com.melsanex.platform.databean.MWInstrument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The source files registered for each instrument. */
public class DataStartLookup
{
  private static final Map<MWInstrument, List<DisableAction>> sourceFiles = new ConcurrentHashMap<>();

  public static void addSourceFile(MWInstrument instrument, DisableAction file)
  {
    sourceFiles.computeIfAbsent(instrument, k -> new ArrayList<>()).add(file);
  }

  public static List<DisableAction> getSourceFiles(MWInstrument instrument) { return sourceFiles.getOrDefault(instrument, List.of()); }
}
