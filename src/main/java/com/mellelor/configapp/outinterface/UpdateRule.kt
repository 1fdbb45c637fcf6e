/*
 * Pairs a byte-array key with an OutInterface config and makes the pair Parcelable. Equality and
 * hashing compare the key by content rather than by reference.
 */
package com.mellelor.configapp.outinterface

import android.os.Parcel
import android.os.Parcelable

data class UpdateRule(
    val key: ByteArray,
    val config: OutInterface,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as UpdateRule
        if (!key.contentEquals(other.key)) return false
        if (config != other.config) return false
        return true
    }

    /**
     * Combines the content hash of the key with the config hash, matching equals.
     */
    override fun hashCode(): Int = key.contentHashCode() * 31 + config.hashCode()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByteArray(key)
        parcel.writeParcelable(config, flags)
    }

    companion object CREATOR : Parcelable.Creator<UpdateRule> {
        /**
         * Reads the key bytes before the config, in the order writeToParcel wrote them. Either
         * `!!` throws if the parcel yields null.
         */
        override fun createFromParcel(parcel: Parcel): UpdateRule =
            UpdateRule(
                parcel.createByteArray()!!,
                parcel.readParcelable<OutInterface>(OutInterface::class.java.classLoader)!!
            )

        override fun newArray(size: Int): Array<UpdateRule?> = arrayOfNulls(size)
    }
}
