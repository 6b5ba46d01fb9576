package com.melsanex.platform.sdk.common;

/** The default values a settings holder starts from. */
public class Defaults
{
}
