// Stand-in for the Prebid Mobile SDK, the host (see README).
package org.prebid.mobile.configuration

class AdUnitConfiguration(var configId: String? = null, var fingerprint: String? = null)
