package com.evrodex.tvguideengine.ui.common

/**
 * Channel order chosen in the sort menu: provider's numbering, name A-Z or Z-A, most recently
 * opened, or the user's drag order.
 */
enum class SortStatus { SORT_PROVIDER_POS, SORT_A_Z, SORT_Z_A, SORT_RECENT, SORT_DRAG }
