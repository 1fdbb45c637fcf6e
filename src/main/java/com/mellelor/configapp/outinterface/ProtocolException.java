package com.mellelor.configapp.outinterface;

/**
 * Errors for configuring out interface modules.
 */
public abstract sealed class ProtocolException extends Exception {

    /**
     * The private constructor plus sealed keeps the two nested classes as the only subtypes.
     */
    private ProtocolException() {
    }

    /**
     * Something went wrong but we are unable to determine actual error or even description.
     */
    public static final class UnspecifiedProtocolException extends ProtocolException {
        /**
         * This is the sole instance, created at class initialization. Its stack trace points there
         * rather than at any throw site.
         */
        public static final UnspecifiedProtocolException UNSPECIFIED = new UnspecifiedProtocolException();

        private UnspecifiedProtocolException() {}
    }

    /**
     * Protocol error with an error code.
     */
    public static final class CodedProtocolException extends ProtocolException {
        private final int code;

        public CodedProtocolException(int code) {
            this.code = code;
        }
        public final int getCode() {
            return this.code;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof CodedProtocolException)) return false;
            // Equality and hash depend on the code alone.
            return (this.code == ((CodedProtocolException) other).code);
        }
        @Override
        public int hashCode() {
            return Integer.hashCode(this.code);
        }

        @Override
        public String toString() {
            return "ProtocolError(code=" + this.code + ")";
        }
    }

}
