package com.melsanex.platform.databean;

/** When the pages are exported as images by themselves. */
public class PageExportSchedule extends Settings
{
}
