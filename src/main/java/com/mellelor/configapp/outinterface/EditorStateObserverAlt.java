package com.mellelor.configapp.outinterface;

import kotlin.properties.ObservableProperty;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

/**
 * Observable delegate behind EditorFragment.state, used by the layout-id constructor.
 */
public final class EditorStateObserverAlt extends ObservableProperty<OutInterfacePageFragment.EditorFragment.EditorState> {
    final OutInterfacePageFragment.EditorFragment fragment;

    // Notifies the flow fragment only when the kind of state changes.
    @Override
    protected void afterChange(KProperty<?> property, OutInterfacePageFragment.EditorFragment.EditorState oldValue, OutInterfacePageFragment.EditorFragment.EditorState newValue) {
        // Only a change of state class is forwarded; same-class updates stay silent. After the
        // editor's onDetach clears the host, a class change fails the null check.
        if (!Intrinsics.areEqual(Reflection.getOrCreateKotlinClass(oldValue.getClass()), Reflection.getOrCreateKotlinClass(newValue.getClass()))) {
            OutInterfacePageFragment flowFragment = OutInterfacePageFragment.EditorFragment.getFlowFragment(fragment);
            Intrinsics.checkNotNull(flowFragment);
            OutInterfacePageFragment.forwardEditorState(flowFragment, fragment, newValue);
        }

    }

    public EditorStateObserverAlt(Object initialValue, OutInterfacePageFragment.EditorFragment fragment) {
        super((OutInterfacePageFragment.EditorFragment.EditorState)initialValue);
        this.fragment = fragment;
    }
}
