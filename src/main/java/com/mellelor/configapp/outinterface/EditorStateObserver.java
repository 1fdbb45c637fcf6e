/*
 * Holds the editor fragment's EditorState as an observable property and, on certain changes,
 * passes the new state to the owning OutInterfacePageFragment through forwardEditorState.
 */
package com.mellelor.configapp.outinterface;

import kotlin.properties.ObservableProperty;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class EditorStateObserver extends ObservableProperty<OutInterfacePageFragment.EditorFragment.EditorState> {
    final OutInterfacePageFragment.EditorFragment fragment;

    // Notifies the flow fragment only when the kind of state changes.
    @Override
    protected void afterChange(KProperty<?> property, OutInterfacePageFragment.EditorFragment.EditorState oldValue, OutInterfacePageFragment.EditorFragment.EditorState newValue) {
        // Compares the runtime Kotlin classes, not the values, so a new instance of the same state
        // class with different contents forwards nothing.
        if (!Intrinsics.areEqual(Reflection.getOrCreateKotlinClass(oldValue.getClass()), Reflection.getOrCreateKotlinClass(newValue.getClass()))) {
            OutInterfacePageFragment flowFragment = OutInterfacePageFragment.EditorFragment.getFlowFragment(this.fragment);
            // Throws if no flow fragment is reachable when the state class changes.
            Intrinsics.checkNotNull(flowFragment);
            OutInterfacePageFragment.forwardEditorState(flowFragment, this.fragment, newValue);
        }

    }

    public EditorStateObserver(Object initialValue, OutInterfacePageFragment.EditorFragment fragment) {
        // The initial value must already be an EditorState, or this cast fails.
        super((OutInterfacePageFragment.EditorFragment.EditorState)initialValue);
        this.fragment = fragment;
    }
}
