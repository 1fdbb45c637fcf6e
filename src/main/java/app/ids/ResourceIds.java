/*
 * Declares three fixed public integer constants and nothing else.
 */
package app.ids;

public final class ResourceIds {

    public static final int firstId = 2131296496;

    public static final int secondId = 2131296739;

    public static final int thirdId = 2131296831;

}
