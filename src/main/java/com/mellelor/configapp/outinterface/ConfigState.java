/*
 * A closed hierarchy of two immutable value types: one describes a step for a single device with
 * three flags, and the other carries a DeviceConfigMap of rules. Each type compares, hashes and
 * prints by all of its fields, so two instances with the same contents count as the same state.
 */
package com.mellelor.configapp.outinterface;

import com.dralevel.android.mrframework.DeviceInfo;

import java.util.Objects;

abstract sealed class ConfigState {

    /**
     * The private constructor limits subclasses to the nested classes, which the sealed
     * declaration permits implicitly.
     */
    private ConfigState() {
    }

    public static final class ConfiguringState extends ConfigState {
        private final DeviceInfo device;
        private final boolean skippable;
        private final boolean last;
        /**
         * Boxed so it can hold null as a third value besides true and false; equals and hashCode
         * accept null here.
         */
        private final Boolean next;

        public ConfiguringState(
                DeviceInfo device, boolean skippable, boolean last, Boolean next
        ) {
            super();
            this.device = device;
            this.skippable = skippable;
            this.last = last;
            this.next = next;
        }

        public final DeviceInfo getDevice() {
            return this.device;
        }

        public final boolean getSkippable() {
            return this.skippable;
        }

        public final boolean getLast() {
            return this.last;
        }

        public final Boolean getNext() {
            return next;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ConfiguringState))
                return false;
            ConfiguringState state = (ConfiguringState) other;
            if (!Objects.equals(device, state.device))
                return false;
            if (this.skippable != state.skippable) return false;
            if (this.last != state.last) return false;
            return Objects.equals(this.next, state.next);
        }

        @Override
        public int hashCode() {
            // Combines the fields with the usual 31 multiplier, and a null next adds 0.
            int result = device.hashCode();
            result = (result * 31) + (skippable ? 1 : 0);
            result = (result * 31) + (last ? 1 : 0);
            result = (result * 31) + (next != null ? next.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            var device = this.device;
            var skippable = this.skippable;
            var last = this.last;
            var next = this.next;
            // The labels (isSkippable, isLast, isNext) differ from the field and getter names, so
            // the text does not match the accessors.
            return "Configuring(device=" + device + ", isSkippable=" + skippable + ", isLast=" + last + ", isNext=" + next + ")";
        }
    }

    public static final class ApplyingState extends ConfigState {
        private final DeviceConfigMap rules;

        public ApplyingState(DeviceConfigMap rules) {
            super();
            this.rules = rules;
        }

        public final DeviceConfigMap getRules() {
            return rules;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ApplyingState)) return false;
            ApplyingState state = (ApplyingState) other;
            // Compared with Objects.equals, so equality of two ApplyingState values rests on
            // DeviceConfigMap.equals.
            if (!Objects.equals(this.rules, state.rules)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return rules.hashCode();
        }

        @Override
        public String toString() {
            return "Applying(rules=" + rules + ")";
        }
    }

}
