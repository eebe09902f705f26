/*
 * Holds a test notification's title, body, image URL and extra string data, and moves it through a
 * Parcel. writeToParcel writes three strings, a pair count and then each key/value pair, and
 * CREATOR reads them back in exactly that order.
 */
package com.vk.push.core.test

import android.os.Parcel
import android.os.Parcelable
import java.util.LinkedHashMap

internal data class TestPushPayload(
    val title: String = "",
    val body: String = "",
    val imgUrl: String = "",
    val data: Map<String, String> = emptyMap(),
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(body)
        parcel.writeString(imgUrl)
        // The count comes before the pairs so the reader knows how many to read. For example, two
        // entries give the int 2 followed by four strings.
        parcel.writeInt(data.size)
        data.forEach {
            parcel.writeString(it.key)
            parcel.writeString(it.value)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    internal companion object CREATOR : Parcelable.Creator<TestPushPayload> {
        override fun createFromParcel(parcel: Parcel): TestPushPayload {
            // A null string read from the parcel becomes an empty string.
            val title = parcel.readString() ?: ""
            val body = parcel.readString() ?: ""
            val imgUrl = parcel.readString() ?: ""
            val dataSize = parcel.readInt()
            // LinkedHashMap keeps the written pair order. A later pair with an equal key replaces
            // the earlier one.
            val data = LinkedHashMap<String, String>(dataSize)
            repeat(dataSize) {
                val key = parcel.readString() ?: ""
                val value = parcel.readString() ?: ""
                data[key] = value
            }
            return TestPushPayload(title, body, imgUrl, data)
        }

        override fun newArray(size: Int): Array<TestPushPayload?> {
            return arrayOfNulls(size)
        }
    }
}
