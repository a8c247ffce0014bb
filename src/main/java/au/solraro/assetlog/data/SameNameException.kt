package au.solraro.assetlog.data

/**
 * Thrown when a person with this name is already recorded.
 */
class SameNameException(val existing: Person) :
    IllegalArgumentException("${existing.name} is already recorded")
