package com.melsanex.platform.databean;

/** General preferences that have no group of their own. */
public class GeneralSettings extends Settings
{
}
