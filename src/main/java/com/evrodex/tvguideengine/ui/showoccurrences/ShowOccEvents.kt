package com.evrodex.tvguideengine.ui.showoccurrences

import com.evrodex.tvguideengine.domain.domainmodel.Episode

/**
 * User actions on the show occurrences list.
 */
sealed class ShowOccEvents {
    class OnEpisodeClick(val episode: Episode) : ShowOccEvents()
    class OnShowRepeatsCheckChange(val showRepeats: Boolean) : ShowOccEvents()
}
