package com.calnenix.mobile.analytics;

import java.util.concurrent.Callable;

/**
 * Base of the library's background tasks. A task can be handed to an executor as a Runnable or as
 * a Callable. Tasks that can be disabled are skipped while data collection is turned off
 * (wt_dc_enabled false). Any error is logged and swallowed, because a periodic task that throws
 * is never run again by its executor.
 *
 * @param <T> the result type of the task
 */
abstract class WTTask<T> implements Runnable, Callable<T>
{
  /**
   * The work of the task.
   *
   * @return the result, may be null
   */
  public abstract T runTask();

  /**
   * @return true if the task must not run while data collection is disabled
   */
  protected abstract boolean canBeDisabled();

  @Override
  public void run()
  {
    call();
  }

  @Override
  public T call()
  {
    // The disabled check sits outside the try, so a skipped task never reaches runTask. A caller
    // gets null alike for a skipped run, a failed run and a task that returned null.
    if (canBeDisabled() && !((Boolean)WTConfigSetting.ENABLED.getParsedValue()))
    {
      WTLog.d("Skipping " + getClass().getSimpleName() + ", data collection is disabled");
      return null;
    }

    try
    {
      // Throwable also covers Errors, so neither run() nor call() ever lets anything out of a
      // task.
      return runTask();
    }
    catch (Throwable t)
    {
      WTLog.e("Error running " + getClass().getSimpleName(), t);
      return null;
    }
  }
}
