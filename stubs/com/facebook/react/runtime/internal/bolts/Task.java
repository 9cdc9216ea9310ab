// Stand-in for the bolts Task React Native's host returns.
package com.facebook.react.runtime.internal.bolts;

import java.util.concurrent.CountDownLatch;

public class Task<T> {
  private final CountDownLatch mDone = new CountDownLatch(1);
  private T mResult;
  private Exception mError;

  public static <T> Task<T> forResult(T value) {
    Task<T> task = new Task<>();
    task.setResult(value);
    return task;
  }

  public static <T> Task<T> forError(Exception error) {
    Task<T> task = new Task<>();
    task.setError(error);
    return task;
  }

  /**
   * A completed task silently ignores a second result or error here, whereas bolts throws
   * IllegalStateException.
   */
  public synchronized void setResult(T result) {
    if (mDone.getCount() == 0) return;
    mResult = result;
    mDone.countDown();
  }

  public synchronized void setError(Exception error) {
    if (mDone.getCount() == 0) return;
    mError = error;
    mDone.countDown();
  }

  public boolean isCompleted() {
    return mDone.getCount() == 0;
  }

  public void waitForCompletion() throws InterruptedException {
    mDone.await();
  }

  public synchronized boolean isFaulted() {
    return mError != null;
  }

  public synchronized Exception getError() {
    return mError;
  }

  public synchronized T getResult() {
    return mResult;
  }
}
