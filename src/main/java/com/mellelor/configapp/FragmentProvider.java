/*
 * Single-method supplier of a fragment of type T, used as a factory.
 */
package com.mellelor.configapp;

import androidx.fragment.app.Fragment;

public interface FragmentProvider<T extends Fragment> {
    T get();
}
