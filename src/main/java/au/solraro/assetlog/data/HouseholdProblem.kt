/*
 * Reasons a household operation can fail, each carried by a HouseholdException.
 */
package au.solraro.assetlog.data

enum class HouseholdProblem {
    NOT_A_MEMBER,
    WRONG_HOUSEHOLD,
    UNKNOWN_SENDER,
    KEY_MISSING,
    TAMPERED,
    INVITE_UNKNOWN,
    INVITE_EXPIRED,
    INVITE_USED,
    UNREADABLE,
}
