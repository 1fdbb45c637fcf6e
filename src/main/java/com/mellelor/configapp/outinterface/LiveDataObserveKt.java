/*
 * Registers a lifecycle-bound LiveData observer that can drop the first value it receives. With
 * deliverFirst false, the first onChanged call only sets a flag and every later value goes to the
 * caller's observer; with deliverFirst true, nothing is dropped.
 */
package com.mellelor.configapp.outinterface;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import kotlin.jvm.internal.Intrinsics;

public final class LiveDataObserveKt {

  public static final <T> void observeSkippingFirst(
      LiveData<T> liveData,
      LifecycleOwner owner,
      boolean deliverFirst,
      Observer<T> observer
  ) {
    Intrinsics.checkNotNullParameter(liveData, "<this>");
    Intrinsics.checkNotNullParameter(owner, "owner");
    Intrinsics.checkNotNullParameter(observer, "observer");

    Observer<T> obsv = new Observer<T>() {
      // Each call creates its own wrapper, so the flag belongs to this one registration.
      private boolean delivering;
      { this.delivering = deliverFirst; }

      @Override public void onChanged(T t) {
        if (!delivering) {
          delivering = true;
          return;
        }
        observer.onChanged(t);
      }
    };

    liveData.observe(owner, obsv);
  }
}
