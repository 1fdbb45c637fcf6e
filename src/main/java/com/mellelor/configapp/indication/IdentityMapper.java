package com.mellelor.configapp.indication;

/**
 * Returns ids unchanged; UploadPacket passes both the index and the offset through it.
 */
class IdentityMapper {

    int map(int id) {
        return id;
    }
}
