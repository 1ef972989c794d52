package apm.upload

import com.galravex.apm.bean.StsToken
import com.galravex.lib.network.net.AbsBaseRequest
import com.urlhttp.json.TypeReference

/** The type of the decrypted token, for JsonConverter; made inside the token request's CallBack. */
class StsTokenTypeReference(@Suppress("UNUSED_PARAMETER") outer: AbsBaseRequest.CallBack<*>?) : TypeReference<StsToken>()
