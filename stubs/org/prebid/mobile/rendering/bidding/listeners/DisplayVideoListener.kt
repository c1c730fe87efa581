// Stand-in for the Prebid Mobile SDK, the host (see README).
package org.prebid.mobile.rendering.bidding.listeners

/** Handed to the renderer beside [DisplayViewListener]; this plug-in calls nothing on it. */
interface DisplayVideoListener
