package com.melsanex.platform.databean;

/** What the program knows of a study or strategy before it is made: its ID, its kind and whether it can run here. */
public class StudyInfo
{
  private final String id;
  private final boolean strategy, supported;

  public StudyInfo(String id, boolean strategy, boolean supported)
  {
    this.id = id;
    this.strategy = strategy;
    this.supported = supported;
  }

  public String getID() { return id; }
  public boolean isStrategy() { return strategy; }
  public boolean isSupported() { return supported; }

  private final java.util.Set<String> flags = new java.util.HashSet<>();
  private java.util.function.Supplier<com.melsanex.platform.sdk.study.Study> maker;
  private final java.util.List<com.melsanex.platform.sdk.common.TimeFrame> defaultSessions = new java.util.ArrayList<>();

  /**
   * Sets what the study supports or requires, by name: overlay, manualEntry, requiresBarUpdates,
   * allowTickAggregate, allowTickFilter and supportsX for autoEntry, barUpdates, closeOnDeactivate,
   * closeOnSessionEnd, enterOnActivate, enterOnSessionStart, positionType, sessions, TIF, tradeLots.
   */
  public StudyInfo with(String... names)
  {
    flags.addAll(java.util.Arrays.asList(names));
    return this;
  }

  /** What makes the study; without it the study cannot be run here. */
  public StudyInfo withMaker(java.util.function.Supplier<com.melsanex.platform.sdk.study.Study> maker)
  {
    this.maker = maker;
    return this;
  }

  /** A new study of this kind, or null when it cannot be made here. */
  public com.melsanex.platform.sdk.study.Study createStudy() { return maker == null ? null : maker.get(); }

  /** The sessions a new study of this kind starts with. */
  public java.util.List<com.melsanex.platform.sdk.common.TimeFrame> getDefaultSessions() { return defaultSessions; }

  public boolean isOverlay() { return flags.contains("overlay"); }
  public boolean isManualEntry() { return flags.contains("manualEntry"); }
  public boolean isRequiresBarUpdates() { return flags.contains("requiresBarUpdates"); }
  public boolean isAllowTickAggregate() { return flags.contains("allowTickAggregate"); }
  public boolean isAllowTickFilter() { return flags.contains("allowTickFilter"); }
  public boolean isSupportsAutoEntry() { return flags.contains("supportsAutoEntry"); }
  public boolean isSupportsBarUpdates() { return flags.contains("supportsBarUpdates"); }
  public boolean isSupportsCloseOnDeactivate() { return flags.contains("supportsCloseOnDeactivate"); }
  public boolean isSupportsCloseOnSessionEnd() { return flags.contains("supportsCloseOnSessionEnd"); }
  public boolean isSupportsEnterOnActivate() { return flags.contains("supportsEnterOnActivate"); }
  public boolean isSupportsEnterOnSessionStart() { return flags.contains("supportsEnterOnSessionStart"); }
  public boolean isSupportsPositionType() { return flags.contains("supportsPositionType"); }
  public boolean isSupportsSessions() { return flags.contains("supportsSessions"); }
  public boolean isSupportsTIF() { return flags.contains("supportsTIF"); }
  public boolean isSupportsTradeLots() { return flags.contains("supportsTradeLots"); }
}
