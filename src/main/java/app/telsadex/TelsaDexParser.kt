/*
 * Decodes a URL-encoded payload that carries user and organization data and saves selected fields
 * to preferences by plain string splitting, with no JSON parser. The user object is the text after
 * "userInfo=", cut at its first '}'. Each value is found by splitting after the key's opening
 * quote and before the next `","`. A missing key is saved as an empty string, and all seven user
 * keys are written on every call, replacing earlier values. When no organization name comes from
 * userInfo, the same extraction runs on the text after "ORGINFO=", and its name and type are
 * stored.
 */
package app.telsadex

import app.bootstrap.PrefKeys
import app.bootstrap.SpUtils
import java.net.URLDecoder

class TelsaDexParser {
    companion object {
        fun parseTelsaDexInfo(telsaDexValue : String){
            // URL decoding also turns '+' into a space, so a literal plus sign must arrive encoded
            // as %2B.
            val telsaDexJsonStr = URLDecoder.decode(telsaDexValue, "UTF-8")
            //1。userInfo
            //orgId memberId unitIds unitNames memberName memberNo
            // The last field of the object ends in "} instead of ",", which each read below removes.
            var userInfoJsonStr: String = telsaDexJsonStr.split("userInfo=").last().split("}").first() + "}"
            // Declared outside the block because its final value decides whether the ORGINFO
            // fallback runs.
            var orgName: String = "";
            userInfoJsonStr?.apply {

                var orgId: String = ""
                if (userInfoJsonStr.contains("orgId")) {
                    // Worked example: in {"orgId":"7","memberName":"A"}, the text after orgId":"
                    // is 7","memberName":"A"}, and cutting at "," gives 7. For the last field,
                    // memberName, there is no "," left, so the text is A"}, and the suffix removal
                    // leaves A.
                    orgId = userInfoJsonStr.split("orgId\":\"").last().split("\",\"").first().removeSuffix("\"}")
                }

                var memberId: String = "";
                if (userInfoJsonStr.contains("memberId")) {
                    memberId = userInfoJsonStr.split("memberId\":\"").last().split("\",\"").first().removeSuffix("\"}")
                }


                var unitIds: String = "";
                if (userInfoJsonStr.contains("unitIds")) {
                    unitIds = userInfoJsonStr.split("unitIds\":\"").last().split("\",\"").first().removeSuffix("\"}")
                }

                var unitNames: String = "";
                if (userInfoJsonStr.contains("unitNames")) {
                    unitNames = userInfoJsonStr.split("unitNames\":\"").last().split("\",\"").first().removeSuffix("\"}")
                }

                var memberName: String = "";
                if (userInfoJsonStr.contains("memberName")) {
                    memberName = userInfoJsonStr.split("memberName\":\"").last().split("\",\"").first().removeSuffix("\"}")
                }

                var memberNo: String = "";
                if (userInfoJsonStr.contains("memberNo")) {
                    memberNo = userInfoJsonStr.split("memberNo\":\"").last().split("\",\"").first().removeSuffix("\"}")
                }

                if (userInfoJsonStr.contains("orgName")) {
                    orgName = userInfoJsonStr.split("orgName\":\"").last().split("\",\"").first().removeSuffix("\"}")
                }

                // A field that is missing in this payload still overwrites its stored value with
                // an empty string.
                SpUtils.putString(PrefKeys.ORG_ID,     orgId)
                SpUtils.putString(PrefKeys.MEMBER_ID,   memberId)
                SpUtils.putString(PrefKeys.UNIT_IDS,    unitIds)
                SpUtils.putString(PrefKeys.UNIT_NAMES,  unitNames)

                SpUtils.putString(PrefKeys.MEMBER_NAME, memberName)
                SpUtils.putString(PrefKeys.MEMBER_NO,   memberNo)
                SpUtils.putString(PrefKeys.ORG_NAME,  orgName)
            }

            //没有取到组织名时，从ORGINFO中取
            if(orgName.isEmpty()){
                //2。ORGINFO
                //organizationName organizationTypeValue
                var orgInfoJsonStr: String = telsaDexJsonStr.split("ORGINFO=").last().split("}").first() + "}"
                // If the ORGINFO= marker is absent, split returns the whole decoded text, so the
                // search runs over everything up to the first '}'. The userInfo= search behaves
                // the same way.
                orgInfoJsonStr?.apply {

                    var organizationType: String = "";
                    if (orgInfoJsonStr.contains("organizationTypeValue")) {
                        organizationType =
                            orgInfoJsonStr.split("organizationTypeValue\":\"").last()
                                .split("\",\"").first().removeSuffix("\"}")
                    }

                    var organizationName: String = "";
                    if (orgInfoJsonStr.contains("organizationName")) {
                        organizationName =
                            orgInfoJsonStr.split("organizationName\":\"").last()
                                .split("\",\"").first().removeSuffix("\"}")
                    }
                    SpUtils.putString(PrefKeys.organizationType,organizationType)
                    // ORG_NAME, saved as empty above, is replaced here; it stays empty if ORGINFO
                    // has no organizationName either.
                    SpUtils.putString(PrefKeys.ORG_NAME,organizationName)
                }
            }

        }
    }
}
