// Stand-in for the maker's grid-timeline library (com.evrodex.gridtimeline, not served): the rows and cells that
// GridTimelineView lays out.
package com.evrodex.gridtimeline

/** A row of the grid. */
class Channel {
    var name: String? = null
    var logoUrl: String? = null
    var number: String? = null
    var shows = ArrayList<ShowCell>()
}

/** A show in a row, placed by its start and end time (epoch seconds); the time strings are shown as given. */
class ShowCell {
    var id: String? = null
    var name: String? = null
    var startTime: Long? = null
    var endTime: Long? = null
    var startTimeString: String? = null
    var endTimeString: String? = null
}
