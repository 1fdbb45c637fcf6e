/*
 * Models the scan state in two forms: a single Refreshing instance, and NotRefreshing carrying an
 * optional Integer error. DevicesScanningFragment compares states against Refreshing.INSTANCE and
 * treats a non-null error as a failed scan. NotRefreshing has value equality on its error, so two
 * NotRefreshing(null) values are equal.
 */
package com.mellelor.configapp.devices;

import kotlin.jvm.internal.Intrinsics;

public interface RefreshState {
    final class Refreshing implements RefreshState {
        /**
         * The private constructor keeps this the only instance, so comparing against INSTANCE
         * detects every Refreshing state.
         */
        public static final Refreshing INSTANCE =  new Refreshing();
        private Refreshing() {
        }
    }

    final class NotRefreshing implements RefreshState {
        /**
         * Null means the scan ended without an error; any non-null value selects the scan-trouble
         * screen.
         */
        private final Integer error;

        public NotRefreshing(Integer error) {
            this.error = error;
        }

        public final Integer getError() {
            return this.error;
        }

        public boolean equals(Object other) {
            if (this != other) {
                if (!(other instanceof RefreshState.NotRefreshing)) {
                    return false;
                }

                Integer error = this.error;
                RefreshState.NotRefreshing that = (RefreshState.NotRefreshing)other;
                // areEqual accepts nulls: null matches null, while null against 5 does not match.
                if (!Intrinsics.areEqual(error, that.error)) {
                    return false;
                }
            }

            return true;
        }


        public int hashCode() {
            // A null error hashes to 0, which agrees with equals treating two null errors as
            // equal.
            return this.error == null ? 0 : this.error.hashCode();
        }


        public String toString() {
            return "NotRefreshing(error=" + this.error + ')';
        }
    }
}
