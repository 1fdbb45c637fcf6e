/*
 * Models the configuration flow as a closed set of states: Idle, CredentialsRequired, Configuring
 * with a default and an initial OutInterface, or Error with a ProtocolException. Each subclass
 * reaches the private no-argument constructor through the marker constructor by passing null. The
 * data-carrying states compare and hash by their fields, and Idle is one shared instance.
 */
package com.mellelor.configapp.outinterface;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class FlowState {
    /**
     * The marker argument is ignored; it only gives subclasses a callable route to the private
     * constructor.
     */
    public FlowState(DefaultConstructorMarker constructorMarker) {
        this();
    }

    public static final class Configuring extends FlowState {
        private final OutInterface defaultConfig;
        private final OutInterface initialConfig;

        public final OutInterface getInitialConfig() {
            return this.initialConfig;
        }

        public final OutInterface getDefaultConfig() {
            return this.defaultConfig;
        }

        public Configuring(OutInterface defaultConfig, OutInterface initialConfig) {
            super(null);
            this.defaultConfig = defaultConfig;
            this.initialConfig = initialConfig;
        }

        @Override
        public String toString() {
            return "Configuring(defaultConfig=" + this.defaultConfig + ", initialConfig=" + this.initialConfig + ")";
        }

        @Override
        public int hashCode() {
            // Combines the two hashes with multiplier 31, so hashes 2 and 5 give 67, wrapping on
            // int overflow; hashCode is called on both fields directly, so neither may be null
            // here.
            return this.defaultConfig.hashCode() * 31 + this.initialConfig.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof Configuring) {
                    FlowState.Configuring state = (FlowState.Configuring)other;
                    // Intrinsics.areEqual is null-safe, so equality holds when both configs match
                    // field by field, including both being null.
                    if (Intrinsics.areEqual(this.defaultConfig, state.defaultConfig) && Intrinsics.areEqual(this.initialConfig, state.initialConfig)) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }
    }

    public static final class Error extends FlowState {
        private final ProtocolException e;

        public final ProtocolException getE() {
            return this.e;
        }

        public Error(ProtocolException e) {
            super(null);
            this.e = e;
        }

        @Override
        public String toString() {
            return "Error(e=" + this.e + ")";
        }

        @Override
        public int hashCode() {
            // The exception's own hashCode is used, so e must not be null.
            return this.e.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof Error) {
                    FlowState.Error state = (FlowState.Error)other;
                    if (Intrinsics.areEqual(this.e, state.e)) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }
    }

    public static final class CredentialsRequired extends FlowState {
        private final Credentials credentials;

        public final Credentials getCredentials() {
            return this.credentials;
        }

        public CredentialsRequired(Credentials credentials) {
            super(null);
            this.credentials = credentials;
        }

        @Override
        public String toString() {
            return "CredentialsRequired(wrongCredentials=" + this.credentials + ")";
        }

        @Override
        public int hashCode() {
            // A null credentials value is allowed here and hashes to 0.
            return this.credentials != null ? this.credentials.hashCode() : 0;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof CredentialsRequired) {
                    FlowState.CredentialsRequired state = (FlowState.CredentialsRequired)other;
                    // Two states with null credentials compare equal.
                    if (Intrinsics.areEqual(this.credentials, state.credentials)) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }
    }

    public static final class Idle extends FlowState {
        /**
         * Idle has no fields and no equals override, so comparisons go by identity; the private
         * constructor leaves this instance as the only one.
         */
        public static final FlowState.Idle instance = new FlowState.Idle();

        private Idle() {
            super(null);
        }
    }
    /**
     * Private so new states come only through the marker constructor.
     */
    private FlowState() {
    }
}
