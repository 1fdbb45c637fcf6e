/*
 * Keeps one child page in the container that matches the flow's current state, and keeps the apply
 * and skip buttons in line with that page. onActivityCreated observes the inherited page state
 * LiveData and hands each state to showPage, which picks a page class and arguments and commits
 * the page at once. Child pages call back through the static forward methods: editors when their
 * state kind changes, protocol error pages when a retry is asked for. updateButtons runs after
 * view creation, on every child attach and start, and on editor reports, and each time it reads
 * the container's current page. Apply and skip clicks end in the inherited applyConfig,
 * submitCredentials or skipDevice.
 */
package com.mellelor.configapp.outinterface;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.google.android.material.transition.MaterialFadeThrough;
import com.mellelor.configapp.MainFragment;
import com.mellelor.configapp.R;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

/**
 * Host page of the out-interface flow. It swaps the page in R.id.container to match each
 * FlowState. It drives two buttons: apply/next, whose label and enabled state follow the current
 * page, and skip, shown only when isSkippable() holds.
 */
public final class OutInterfacePageFragment extends OutInterfaceFlowFragment.BasePageFragment {
    /**
     * The five page classes are assigned once, in the static block at the end of this class, and
     * they are the only pages showPage can create.
     */
    private static final Class<? extends Fragment> notSupportedPageClass;
    private static final Class<? extends EditorFragment> configEditorPageClass;
    /**
     * These key strings are repeated as literals in WrongCredentialsFragment and
     * ProtocolErrorFragment, so change both places together.
     */
    private static final String ARG_PASSWORD_FORM_WRONG_PREVIOUS_CREDENTIALS = "ArgPasswordFormWrongPreviousCredentials";
    private static final String ARG_PROTOCOL_ERROR_CODE = "ArgProtocolErrorCode";
    private static final Class<? extends Fragment> loadingPageClass;
    private static final Class<? extends ProtocolErrorFragment> protocolErrorPageClass;
    /**
     * Both buttons are non-null only between onViewCreated and onDestroyView, so updateButtons
     * checks each one for null before using it.
     */
    private Button skipButton;
    private Button applyButton;
    /**
     * The first read of each label calls requireContext, which throws if the fragment is not
     * attached to a context at that moment.
     */
    private final Lazy applyLabel$delegate;
    private final Lazy nextLabel$delegate;
    private static final Class<? extends WrongCredentialsFragment> passwordPageClass;
    /**
     * Built once in the constructor and attached again to each new view in onViewCreated, so view
     * recreation needs no new listener objects.
     */
    private final View.OnClickListener applyClickListener;
    private final View.OnClickListener skipClickListener;
    private final FragmentManager.FragmentLifecycleCallbacks backStackListener;

    private final String getApplyText() {
        return (String)this.applyLabel$delegate.getValue();
    }

    private final String getNextText() {
        return (String)this.nextLabel$delegate.getValue();
    }

    /**
     * The reported state is ignored: updateButtons reads the page now in the container, so even a
     * report from an editor that is no longer shown refreshes the buttons for the page on screen.
     */
    private final void onEditorStateChanged(EditorFragment fragment, EditorFragment.EditorState newState) {
        this.updateButtons();
    }

    /**
     * The page that asked is not passed on; the retry goes through the inherited tryAgain.
     */
    private final void onProtocolErrorRetry(ProtocolErrorFragment fragment) {
        tryAgain();
    }

    /**
     * Static entry points that let the nested pages, the state observers and the lifecycle
     * callback reach private members of this class.
     */
    public static final void forwardEditorState(OutInterfacePageFragment outer, OutInterfacePageFragment.EditorFragment fragment, OutInterfacePageFragment.EditorFragment.EditorState newState) {
        outer.onEditorStateChanged(fragment, newState);
    }

    public static final void forwardProtocolError(OutInterfacePageFragment outer, OutInterfacePageFragment.ProtocolErrorFragment fragment) {
        outer.onProtocolErrorRetry(fragment);
    }

    /**
     * Called from the child lifecycle callback each time a direct child fragment starts.
     */
    public static final void forwardBackStackChange(OutInterfacePageFragment outer) {
        outer.updateButtons();
    }

    /**
     * An editor page applies its config and a credentials page submits the entered credentials;
     * any other page makes the click a no-op. updateButtons keeps the button disabled for an
     * editor in any state but ConfigValidState, so the throw below is reached only if the two
     * disagree.
     */
    private static void onApplyClick(OutInterfacePageFragment fragment, View view) {
        // The choice follows the page now in the container, not the latest flow state, so a click
        // acts on what is on screen.
        Fragment currentFragment = fragment.getChildFragmentManager().findFragmentById(R.id.container);
        if (currentFragment instanceof OutInterfacePageFragment.EditorFragment) {
            EditorFragment.EditorState state = ((OutInterfacePageFragment.EditorFragment)currentFragment).getState();
            if (!(state instanceof EditorFragment.EditorState.ConfigValidState)) {
                throw new IllegalStateException("Current page config is not applicable");
            }

            // This config is the one the editor last stored through setState as a
            // ConfigValidState.
            OutInterface config = ((EditorFragment.EditorState.ConfigValidState)state).getConfig();
            fragment.applyConfig(config);
        } else if (currentFragment instanceof WrongCredentialsFragment) {
            // getCredentials comes from the concrete credentials page, and its result goes to
            // submitCredentials unchanged.
            Credentials credentials = ((WrongCredentialsFragment)currentFragment).getCredentials();
            fragment.submitCredentials(credentials);
        }
    }

    private static void onSkipClick(OutInterfacePageFragment fragment, View view) {
        // A click can reach this only while the skip button is visible, and onViewCreated sets
        // that from isSkippable.
        fragment.skipDevice();
    }

    /**
     * Maps a flow state to a page class plus arguments. Idle gives the loading page and
     * CredentialsRequired the password page. Configuring gives the config editor. An Error gives
     * NotSupportedFragment for NotSupported, or the protocol error page with its code for a
     * CodedError.
     */
    private static void showPage(OutInterfacePageFragment fragment, FlowState state) {
        try {
            // Captured before the transaction. It is null for the first page, which then appears
            // without a fade.
            Fragment currentFragment = fragment.getChildFragmentManager().findFragmentById(R.id.container);
            Class<? extends Fragment> pageClass = null;
            Bundle args;
            // Idle is a singleton without its own equals, so this matches only
            // FlowState.Idle.instance.
            if (Intrinsics.areEqual(state, FlowState.Idle.instance)) {
                pageClass = loadingPageClass;
                args = null;
            } else if (state instanceof FlowState.CredentialsRequired) {
                pageClass = passwordPageClass;
                // The key is always put, even for null credentials, because getWrongCredentials()
                // throws when the key is absent; null means no earlier attempt was wrong.
                args = new Bundle();
                args.putParcelable(OutInterfacePageFragment.ARG_PASSWORD_FORM_WRONG_PREVIOUS_CREDENTIALS, ((FlowState.CredentialsRequired)state).getCredentials());
            } else if (!(state instanceof FlowState.Configuring)) {
                if (state instanceof FlowState.Error) {
                    ProtocolException error = ((FlowState.Error)state).getE();
                    // UNSPECIFIED is matched by equality before the CodedProtocolException check,
                    // so it always leads to the not-supported page. For example, a
                    // CodedProtocolException with code 3 instead gives the protocol error page
                    // with 3 in its arguments.
                    if (Intrinsics.areEqual(error, ProtocolException.UnspecifiedProtocolException.UNSPECIFIED)) {
                        pageClass = notSupportedPageClass;
                        args = null;
                    } else if (error instanceof ProtocolException.CodedProtocolException) {
                        pageClass = protocolErrorPageClass;
                        args = new Bundle();
                        // Stored as an int under the same literal key that getErrorCode checks
                        // with containsKey and then reads.
                        args.putInt(OutInterfacePageFragment.ARG_PROTOCOL_ERROR_CODE, ((ProtocolException.CodedProtocolException)error).getCode());
                    } else {
                        args = null;
                    }
                } else {
                    args = null;
                }
            } else {
                pageClass = configEditorPageClass;
                // Both configs go under literal keys that EditorFragment reads back with the same
                // strings; renaming one side breaks the other.
                args = new Bundle();
                FlowState.Configuring configuring = (FlowState.Configuring)state;
                args.putParcelable("ArgEditorDefaultMode", configuring.getDefaultConfig());
                args.putParcelable("ArgEditorInitialMode", configuring.getInitialConfig());
            }

            // Every page class needs a public no-argument constructor for newInstance.
            Fragment nextFragment = (Fragment)pageClass.newInstance();
            // The loading and not-supported pages get null arguments, so requireArguments would
            // throw on those pages.
            nextFragment.setArguments(args);
            if (currentFragment != null) {
                // Both sides get MaterialFadeThrough, so the old page fades out while the new one
                // fades in; with no old page, no transition is set.
                currentFragment.setExitTransition(new MaterialFadeThrough());
                nextFragment.setEnterTransition(new MaterialFadeThrough());
            }

            // commitNow runs the replace synchronously, so the new page is in the container before
            // showPage returns. Making it the primary navigation fragment lets this child manager
            // delegate back stack pops to it. Attaching the page fires onAttachFragment, and
            // starting it fires the started callback, so the buttons refresh without an explicit
            // call here.
            fragment.getChildFragmentManager().beginTransaction().replace(R.id.container, nextFragment).setPrimaryNavigationFragment(nextFragment).commitNow();
        } catch (Throwable throwable) {
            // Every throwable is rethrown as it is, including the checked InstantiationException
            // and IllegalAccessException from newInstance and any runtime failure of the
            // transaction.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Recomputes the apply button's label and enabled state from the container's current page;
     * skip visibility is set only in onViewCreated. For example, a credentials page gives the
     * apply text and enabled. An editor in EmptyState on a page that is not the last gives the
     * next text and disabled.
     */
    private final void updateButtons() {
        Fragment currentPage = this.getChildFragmentManager().findFragmentById(R.id.container);
        Button button = this.applyButton;
        if (button != null) {
            String text;
            chooseText: {
                // Label is the apply text on a credentials page or on the last page, the next text
                // everywhere else.
                if (!(currentPage instanceof WrongCredentialsFragment) && !this.isLastPage()) {
                    text = this.getNextText();
                    break chooseText;
                }

                text = this.getApplyText();
            }

            button.setText(text);
        }

        button = this.applyButton;
        if (button != null) {
            boolean isPageApplicable;
            checkApplicable: {
                // Enabled on a credentials page, or on an editor whose state is ConfigValidState;
                // every other page, including an editor still in EmptyState, disables it. Null
                // buttons are skipped.
                if (!(currentPage instanceof WrongCredentialsFragment)) {
                    OutInterfacePageFragment.EditorFragment editor;
                    checkEditor: {
                        if (currentPage instanceof OutInterfacePageFragment.EditorFragment) {
                            editor = (OutInterfacePageFragment.EditorFragment)currentPage;
                            if (editor.getState() instanceof OutInterfacePageFragment.EditorFragment.EditorState.ConfigValidState) {
                                break checkEditor;
                            }
                        }

                        // After this block, editor is non-null only for an editor in
                        // ConfigValidState, and null is what leads to a disabled button.
                        editor = null;
                    }

                    if (editor == null) {
                        isPageApplicable = false;
                        break checkApplicable;
                    }
                }

                isPageApplicable = true;
            }

            button.setEnabled(isPageApplicable);
        }

    }

    /**
     * Removes both click listeners and drops the button references, so updateButtons skips them
     * afterwards. The null checks require onViewCreated to have set both buttons first.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Button button = this.skipButton;
        Intrinsics.checkNotNull(button);
        // Clearing the listeners stops the old view from holding the lambdas, which capture this
        // fragment.
        button.setOnClickListener(null);
        this.skipButton = null;
        button = this.applyButton;
        Intrinsics.checkNotNull(button);
        button.setOnClickListener(null);
        this.applyButton = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If the layout lacks this id, findViewById returns null and checkNotNull throws
        // NullPointerException here.
        Button apply = (Button)view.findViewById(R.id.apply_button);
        this.applyButton = apply;
        Intrinsics.checkNotNull(apply);
        apply.setOnClickListener(this.applyClickListener);
        Button skip = (Button)view.findViewById(R.id.skip_button);
        this.skipButton = skip;
        Intrinsics.checkNotNull(skip);
        skip.setOnClickListener(this.skipClickListener);
        skip = this.skipButton;
        Intrinsics.checkNotNull(skip);
        int visibility;
        // A hidden skip button is GONE, so it takes no layout space.
        if (this.isSkippable()) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }

        skip.setVisibility(visibility);
        // Sets label and enabled state for whatever page the container already holds.
        this.updateButtons();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        boolean firstCreation;
        // True only when there is no saved state to restore.
        if (savedInstanceState == null) {
            firstCreation = true;
        } else {
            firstCreation = false;
        }

        LiveData<FlowState> pageState = this.getPageState();
        LifecycleOwner owner = this.getViewLifecycleOwner();
        // The view lifecycle owner ties the observation to this fragment's view rather than to the
        // fragment, and firstCreation tells observeSkippingFirst whether there was saved state.
        LiveDataObserveKt.observeSkippingFirst(pageState, owner, firstCreation, state -> showPage(this, state));
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // A newly attached child page changes what updateButtons sees.
        this.updateButtons();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removed in onDestroy with the same listener instance. false keeps fragments nested
        // inside those fragments out of the callbacks.
        this.getChildFragmentManager().registerFragmentLifecycleCallbacks(this.backStackListener, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.getChildFragmentManager().unregisterFragmentLifecycleCallbacks(this.backStackListener);
    }

    // Rethrows the checked reflection exceptions of newInstance() unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public OutInterfacePageFragment() {
        // The layout given to super must contain container, apply_button and skip_button, the ids
        // this class looks up.
        super(R.layout.out_interface_flow);
        // Labels are read lazily on first use and then cached for the life of this fragment.
        this.applyLabel$delegate = LazyKt.lazy(new Function0<String>() {
            @Override
            public final String invoke() {
                return OutInterfacePageFragment.this.requireContext().getString(R.string.out_interface_page_apply);
            }
        });
        this.nextLabel$delegate = LazyKt.lazy(new Function0<String>() {
            @Override
            public final String invoke() {
                return OutInterfacePageFragment.this.requireContext().getString(R.string.out_interface_page_next);
            }
        });
        // These lambdas capture the fragment, not a view, so they stay valid across view
        // recreation.
        this.applyClickListener = view -> onApplyClick(this, view);
        this.skipClickListener = view -> onSkipClick(this, view);
        // Refreshes the buttons whenever this callback fires.
        this.backStackListener = new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentStarted(FragmentManager fm, Fragment f) {
                // Fires for each started direct child, including the page that showPage has just
                // committed.
                super.onFragmentStarted(fm, f);
                OutInterfacePageFragment.forwardBackStackChange(OutInterfacePageFragment.this);
            }
        };
    }

    /**
     * Base for editor pages. State starts as EmptyState, and changes of state kind are reported to
     * the host, which enables apply only in ConfigValidState.
     */
    public static class EditorFragment extends MainFragment.MenuFragment {
        // Property reference handed to the state delegate.
        static final KProperty[] delegatedProperties = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(EditorFragment.class, "state",
                "getState()Lcom/mellelor/configapp/outinterface/OutInterfacePageFragment$Editor$State;", 0))};
        /**
         * Set in onAttach from the parent fragment and cleared in onDetach. The state observers
         * read it through getFlowFragment to report state changes to the host.
         */
        private OutInterfacePageFragment flowFragment;

        /**
         * Holds the current EditorState. Writes pass through the observer installed in the
         * constructor, which decides whether the host hears about them.
         */
        private final ReadWriteProperty state$delegate;

        public EditorFragment() {
            EditorState.EmptyState initialState = EditorState.EmptyState.INSTANCE;
            // The observer gets this fragment so it can reach flowFragment when the state changes.
            this.state$delegate = new EditorStateObserver(initialState, this);
        }

        /**
         * Installs an observer that behaves the same as the one in the no-argument constructor;
         * only its class differs.
         */
        public EditorFragment(int contentLayoutId) {
            super(contentLayoutId);
            EditorState.EmptyState initialState = EditorState.EmptyState.INSTANCE;
            this.state$delegate = new EditorStateObserverAlt(initialState, this);
        }

        /**
         * Lets the state observers read the private host reference.
         */
        public static final OutInterfacePageFragment getFlowFragment(EditorFragment fragment) {
            return fragment.flowFragment;
        }

        /**
         * Throws if the page was created without this argument, which showPage always puts for a
         * Configuring state.
         */
        protected final OutInterface getEditorDefaultMode() {
            Bundle args = this.requireArguments();
            Parcelable parcelable = args.getParcelable("ArgEditorDefaultMode");
            Intrinsics.checkNotNull(parcelable);
            return (OutInterface)parcelable;
        }

        /**
         * Same contract as getEditorDefaultMode, but for the config that showPage takes from
         * getInitialConfig() of the Configuring state.
         */
        protected final OutInterface getEditorInitialMode() {
            Bundle args = this.requireArguments();
            Parcelable parcelable = args.getParcelable("ArgEditorInitialMode");
            Intrinsics.checkNotNull(parcelable);
            return (OutInterface)parcelable;
        }

        /**
         * The host reads this in updateButtons, to enable apply, and in onApplyClick, to get the
         * config to apply.
         */
        public final EditorFragment.EditorState getState() {
            return (EditorFragment.EditorState)this.state$delegate.getValue(this, delegatedProperties[0]);
        }

        /**
         * A new state of the same class, such as a ConfigValidState with another config, is stored
         * but not reported, since button state depends only on the kind.
         */
        protected final void setState(EditorFragment.EditorState state) {
            this.state$delegate.setValue(this, delegatedProperties[0], state);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Cleared so that a page which has left its host keeps no reference to it.
            this.flowFragment = null;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // requireParentFragment throws if this page is not nested in a fragment, and the cast
            // throws ClassCastException if the parent is not OutInterfacePageFragment.
            Fragment parent = this.requireParentFragment();
            this.flowFragment = (OutInterfacePageFragment)parent;
        }

        /**
         * Two kinds are defined here: EmptyState, one shared instance with no config, and
         * ConfigValidState, which carries the config to apply.
         */
        public abstract static class EditorState {
            private EditorState() {
            }

            public EditorState(DefaultConstructorMarker constructorMarker) {
                this();
            }

            public static final class EmptyState extends EditorFragment.EditorState {
                /**
                 * The one shared instance; EmptyState has no equals of its own, so it compares by
                 * identity.
                 */
                public static final OutInterfacePageFragment.EditorFragment.EditorState.EmptyState INSTANCE = new OutInterfacePageFragment.EditorFragment.EditorState.EmptyState();

                private EmptyState() {
                    super(null);
                }
            }

            public static final class ConfigValidState extends EditorFragment.EditorState {
                /**
                 * Passed unchanged to the host's applyConfig when apply is clicked.
                 */
                private final OutInterface config;

                public ConfigValidState(OutInterface config) {
                    super(null);
                    this.config = config;
                }

                public final OutInterface getConfig() {
                    return this.config;
                }

                @Override
                public boolean equals(Object other) {
                    if (this != other) {
                        if (other instanceof OutInterfacePageFragment.EditorFragment.EditorState.ConfigValidState) {
                            OutInterfacePageFragment.EditorFragment.EditorState.ConfigValidState state = (OutInterfacePageFragment.EditorFragment.EditorState.ConfigValidState)other;
                            // Equality follows the config's own equals, and two null configs also
                            // count as equal.
                            if (Intrinsics.areEqual(this.config, state.config)) {
                                return true;
                            }
                        }

                        return false;
                    } else {
                        return true;
                    }
                }

                /**
                 * Requires a non-null config.
                 */
                @Override
                public int hashCode() {
                    return this.config.hashCode();
                }

                @Override
                public String toString() {
                    return "ConfigValid(config=" + this.config + ")";
                }
            }
        }
    }

    /**
     * Page that collects credentials; the host keeps apply enabled on it and submits
     * getCredentials() when apply is pressed.
     */
    public abstract static class WrongCredentialsFragment extends Fragment {
        /**
         * The host calls this on an apply click and passes the result to submitCredentials.
         */
        public abstract Credentials getCredentials();

        /**
         * Requires the key to exist but may return null, which means there is no rejected earlier
         * attempt to show.
         */
        protected final Credentials getWrongCredentials() {
            Bundle args = this.requireArguments();
            if (!args.containsKey("ArgPasswordFormWrongPreviousCredentials")) {
                throw new IllegalStateException("Check failed.".toString());
            } else {
                return (Credentials)args.getParcelable("ArgPasswordFormWrongPreviousCredentials");
            }
        }

        public WrongCredentialsFragment(int contentLayoutId) {
            super(contentLayoutId);
        }

        public WrongCredentialsFragment() {
        }
    }


    /**
     * Base for the protocol error page. It reads the error code that showPage put in its
     * arguments, and it can ask the host to retry.
     */
    public static class ProtocolErrorFragment extends Fragment {
        /**
         * Has the same attach and detach lifetime as EditorFragment.flowFragment.
         */
        private OutInterfacePageFragment flowFragment;

        /**
         * Throws if the code argument is absent; showPage puts it for every CodedError.
         */
        protected final int getErrorCode() {
            Bundle args = this.requireArguments();
            if (!args.containsKey("ArgProtocolErrorCode")) {
                throw new IllegalStateException("Check failed.".toString());
            } else {
                return args.getInt("ArgProtocolErrorCode");
            }
        }

        /**
         * Hands control back to the host, which tries the flow again. Valid only between onAttach
         * and onDetach.
         */
        protected final void requestRetry() {
            OutInterfacePageFragment fragment = this.flowFragment;
            Intrinsics.checkNotNull(fragment);
            OutInterfacePageFragment.forwardProtocolError(fragment, this);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            this.flowFragment = null;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Throws if this page has no parent fragment or if the parent is not this host class.
            this.flowFragment = (OutInterfacePageFragment)this.requireParentFragment();
        }

        public ProtocolErrorFragment(int contentLayoutId) {
            super(contentLayoutId);
        }

        public ProtocolErrorFragment() {
        }
    }

    static {
        new OutInterfacePageFragment.Companion(null);
        // The field types require that each page extend Fragment, and that the editor, password
        // and protocol error pages extend the matching nested base class.
        loadingPageClass = LoadingFragment.class;
        configEditorPageClass = ConfigEditorFragment.class;
        passwordPageClass = PasswordFragment.class;
        notSupportedPageClass = NotSupportedFragment.class;
        protocolErrorPageClass = com.mellelor.configapp.outinterface.ProtocolErrorFragment.class;
    }


    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
