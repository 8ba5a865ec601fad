package com.batch.android.runtime;

/**
 * The context that the master module hands on to every registered module.
 */
public interface CoreContext
{
}
