// Stand-in for the Prebid Mobile SDK, the host (see README).
package org.prebid.mobile.api.exceptions

class AdException(val type: String, message: String?) : Exception(message)
