/*
 * Bundles mutable screen-chrome settings (bars, tabs, bottom navigation, drawer, banner) with the
 * show, channel or episode on display, each given a default.
 */
package com.evrodex.tvguideengine.domain.domainmodel

data class ActionBarState(
    var visible: Boolean = true,
    var expanded: Boolean? = null,
    var animateExpansion: Boolean = false,
    var title: String? = null,
    var logo: String? = null,
    var liveShow: Show? = null,
    var channel: Channel? = null,
    var episode: Episode? = null,
    var primaryColor: String? = null,
    var gradientVisible: Boolean = true,
    var menusState: MenuState? = null,
    var tabLayoutVisible: Boolean? = null,
    var bottomNavigationVisible: Boolean = true,
    var lockDrawer: Boolean = false,
    var bannerVisible: Boolean = true
)
