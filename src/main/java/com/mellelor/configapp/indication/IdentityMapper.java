package com.mellelor.configapp.indication;

/**
 * Returns ids unchanged; BlinkColorEffect passes both its colors through it.
 */
class IdentityMapper {

    int map(int id) {
        return id;
    }
}
