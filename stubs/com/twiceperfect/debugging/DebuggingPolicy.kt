// Stand-in for the maker's debugging helper (com.twiceperfect.debugging, not served): how an ad manager treats its
// debugging output; the app only ever asks to ignore it.
package com.twiceperfect.debugging

enum class DebuggingPolicy {
    Ignore
}
