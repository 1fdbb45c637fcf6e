package com.mellelor.configapp.indication;

/**
 * Returns ids unchanged; BlinkColorEffect passes both the index and the offset through it.
 */
class IdentityMapper {

    int map(int id) {
        return id;
    }
}
