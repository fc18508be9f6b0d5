/*
 * Maps non-primitive entity fields to column values for Room: lists become JSON text through Gson,
 * and account status becomes a fixed integer code. Every JSON converter swallows exceptions,
 * writing "[]" or reading back an empty list, so a malformed column yields empty data instead of a
 * crash.
 */
package com.evrodex.tvguideengine.data

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evrodex.tvguideengine.data.billing.SubscriptionStatus
import com.evrodex.tvguideengine.data.dbmodel.ListableChannel
import com.evrodex.tvguideengine.domain.domainmodel.TimeInterval

class Converters {
    @TypeConverter
    fun fromList(channelNames: ArrayList<ListableChannel>): String {
        return try {
            Gson().toJson(channelNames)
        } catch (e: Exception) {
            "[]"
        }
    }

    @TypeConverter
    fun toList(json: String): ArrayList<ListableChannel> {
        return try {
            // The anonymous TypeToken subclass keeps the element type that erasure would drop, so
            // Gson builds ListableChannel objects rather than generic maps.
            Gson().fromJson<ArrayList<ListableChannel>>(json, object : TypeToken<ArrayList<ListableChannel>>() {}.type)
        } catch (e: Exception) {
            ArrayList()
        }
    }

    @TypeConverter
    fun fromTimeIntervals(timeIntervals: List<TimeInterval>): String {
        return try {
            Gson().toJson(timeIntervals)
        } catch (e: Exception) {
            "[]"
        }
    }

    @TypeConverter
    fun toTimeIntervals(json: String): List<TimeInterval> {
        return try {
            Gson().fromJson<List<TimeInterval>>(json, object : TypeToken<List<TimeInterval>>() {}.type)
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Strings

    @TypeConverter
    fun fromStringList(list: List<String>): String {
        return try {
            Gson().toJson(list)
        } catch (e: Exception) {
            "[]"
        }
    }

    @TypeConverter
    fun toStringList(json: String): List<String> {
        return try {
            Gson().fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type)
        } catch (e: Exception) {
            emptyList()
        }
    }

    @TypeConverter
    fun fromAccountStatus(accountStatus: SubscriptionStatus.AccountStatus): Int {
        // These codes are what the column holds, so renumbering one would misread rows already
        // stored.
        return when (accountStatus) {
            SubscriptionStatus.AccountStatus.Active -> 0
            SubscriptionStatus.AccountStatus.GracePeriod -> 1
            SubscriptionStatus.AccountStatus.Cancelled -> 2
            SubscriptionStatus.AccountStatus.Hold -> 3
            SubscriptionStatus.AccountStatus.Expired -> 4
            SubscriptionStatus.AccountStatus.FreeTrial -> 5
        }
    }

    @TypeConverter
    fun toAccountStatus(accountStatus: Int): SubscriptionStatus.AccountStatus {
        // Any code outside 0 to 4 falls to FreeTrial, so both 5 and an unknown 9 read back as
        // FreeTrial.
        return when (accountStatus) {
            0 -> SubscriptionStatus.AccountStatus.Active
            1 -> SubscriptionStatus.AccountStatus.GracePeriod
            2 -> SubscriptionStatus.AccountStatus.Cancelled
            3 -> SubscriptionStatus.AccountStatus.Hold
            4 -> SubscriptionStatus.AccountStatus.Expired
            else -> SubscriptionStatus.AccountStatus.FreeTrial
        }
    }
}

/**
 * Generic JSON-array reader. The reified Output lets the TypeToken capture the caller's element
 * type at the inline call site, and a parse failure returns an empty list.
 */
inline fun <reified Output> toList(
    input: String
): List<Output> {
    return try {
        val type = object : TypeToken<List<Output>>() {}.type
        Gson().fromJson<List<Output>>(input, type)
    } catch (e: Exception) {
        emptyList()
    }
}
