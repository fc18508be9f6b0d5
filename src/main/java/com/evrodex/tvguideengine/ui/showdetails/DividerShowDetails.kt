package com.evrodex.tvguideengine.ui.showdetails

/**
 * The divider between the elements of the show-details list: the same divider drawing as every other list.
 */
typealias DividerShowDetails = DivideItemDecoration
