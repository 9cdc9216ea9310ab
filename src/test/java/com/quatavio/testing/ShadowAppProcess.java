package com.quatavio.testing;

import android.os.Process;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/**
 * Process.killProcess of the app's own pid ends its process as on a device: {@link ProcessExit} (in
 * Java: a Kotlin shadow can't hide ShadowProcess's static killProcess). Another pid is another app's
 * process, which the app may not end: nothing happens.
 */
@Implements(Process.class)
public class ShadowAppProcess extends ShadowProcess {
  @Implementation
  protected static void killProcess(int pid) {
    if (pid == Process.myPid()) throw new ProcessExit();
  }
}
