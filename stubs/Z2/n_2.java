// Stand-in for the bolts Task React Native's host returns (named Z2.n_2 where the code calls it):
// H() waitForCompletion, v() isFaulted, r() getError.
package Z2;

import java.util.concurrent.CountDownLatch;

public class n_2<T> {
  private final CountDownLatch mDone = new CountDownLatch(1);
  private T mResult;
  private Exception mError;

  public static <T> n_2<T> forResult(T value) {
    n_2<T> task = new n_2<>();
    task.setResult(value);
    return task;
  }

  public static <T> n_2<T> forError(Exception error) {
    n_2<T> task = new n_2<>();
    task.setError(error);
    return task;
  }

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

  public void H() throws InterruptedException {
    mDone.await();
  }

  public synchronized boolean v() {
    return mError != null;
  }

  public synchronized Exception r() {
    return mError;
  }

  public synchronized T getResult() {
    return mResult;
  }
}
