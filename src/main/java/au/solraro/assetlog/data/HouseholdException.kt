package au.solraro.assetlog.data

/**
 * A typed failure the caller can act on programmatically.
 *
 * @property problem What went wrong.
 */
class HouseholdException(val problem: HouseholdProblem, message: String) : Exception(message)
