/*
 * Groups four integer constants for use by name from other code.
 */
package resourceids;

public final class StringIds {

	public static final int ID_7F120005 = 2131886085;
	public static final int ID_7F1201DE = 2131886558;
	public static final int ID_7F1201EA = 2131886570;
	public static final int ID_7F1201EB = 2131886571;
}
