/*
 * Abstract base for BLE authentication components: it hands the GATT connection and interface code
 * to BaseComponent and leaves the handshake to subclasses, whose authenticate turns an
 * authentication type and key into an AuthCipher for the session.
 */
package app.ble.auth;

import auth.AuthException;
import ble.GattConnection;
import errors.CharacteristicPropertyException;
import errors.NotFoundException;
import component.BaseComponent;

/**
 * BLE Authentication Component
 */
public abstract class AuthComponent extends BaseComponent  {

    /**
     * Holds no state of its own; both arguments go straight to BaseComponent.
     */
    protected AuthComponent(final GattConnection gattConnection, final int interfaceCode) {
        super(gattConnection, interfaceCode);
    }

    /**
     *
     * @param appCode authentication type
     * @param appKey key used for authentication
     * @throws CharacteristicPropertyException authentication required properties have not been found
     * @throws NotFoundException        authentication component has not been found
     * @throws AuthException            there was an error during authentication process
     */
    public abstract AuthCipher authenticate(final int appCode, final byte[] appKey) throws NotFoundException, CharacteristicPropertyException, AuthException;
}
