/*
 * Singleton factory for Android HandlerThreads: each call builds a new named thread and starts it
 * before returning, so the caller can take its Looper at once.
 */
package io.veldetra.reset;

import android.os.HandlerThread;

import org.jetbrains.annotations.NotNull;

public final class ThreadProvider {
    public final static ThreadProvider instance = new ThreadProvider();

    private ThreadProvider() {
    }

    //new Thread For Ping
  @NotNull
  public final HandlerThread newPingThread() {
      HandlerThread pingThread = new HandlerThread("pingThread");
      // A thread constructed on the line above is never alive yet, so start always runs here.
      if(!pingThread.isAlive()){
          pingThread.start();
      }
        return pingThread;
    }

    //new Thread For Operation
    @NotNull
    public final HandlerThread newOperationThread() {
        HandlerThread operationThread = new HandlerThread("operationThread");
        if(!operationThread.isAlive()){
            operationThread.start();
        }
        return operationThread;
    }
}
