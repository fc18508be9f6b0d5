// Stand-in for the sticky-header library (com.trading212.stickyheader, not served): the mark of a list item that is a
// section header, with the id of its section.
package com.trading212.stickyheader

interface StickyHeader {
    fun getStickyId(): Any
}
