package com.melsanex.platform.sdk.common;

/** A kind of study setting value that is kept by the study itself, not written with the plain values. */
public abstract class BarSizeInfo extends BaseInfo
{
}
