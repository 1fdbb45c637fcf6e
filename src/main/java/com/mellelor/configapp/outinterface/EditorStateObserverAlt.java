package com.mellelor.configapp.outinterface;

import kotlin.properties.ObservableProperty;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

/**
 * Observable delegate behind EditorFragment.state, used by the layout-id constructor.
 */
public final class EditorStateObserverAlt extends ObservableProperty<OutInterfaceFlowFragment2.EditorFragment.EditorState> {
    final OutInterfaceFlowFragment2.EditorFragment fragment;

    // Notifies the flow fragment only when the kind of state changes.
    @Override
    protected void afterChange(KProperty<?> property, OutInterfaceFlowFragment2.EditorFragment.EditorState oldValue, OutInterfaceFlowFragment2.EditorFragment.EditorState newValue) {
        // Only a change of state class is forwarded; same-class updates stay silent. After the
        // editor's onDetach clears the host, a class change fails the null check.
        if (!Intrinsics.areEqual(Reflection.getOrCreateKotlinClass(oldValue.getClass()), Reflection.getOrCreateKotlinClass(newValue.getClass()))) {
            OutInterfaceFlowFragment2 flowFragment = OutInterfaceFlowFragment2.EditorFragment.getFlowFragment(fragment);
            Intrinsics.checkNotNull(flowFragment);
            OutInterfaceFlowFragment2.forwardEditorState(flowFragment, fragment, newValue);
        }

    }

    public EditorStateObserverAlt(Object initialValue, OutInterfaceFlowFragment2.EditorFragment fragment) {
        super((OutInterfaceFlowFragment2.EditorFragment.EditorState)initialValue);
        this.fragment = fragment;
    }
}
