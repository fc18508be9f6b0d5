/*
 * Monthly or yearly billing period; the enum carries no other data.
 */
package com.evrodex.tvguideengine.billing

enum class BillingPeriod {
    Monthly, Yearly
}
