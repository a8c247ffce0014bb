package au.solraro.assetlog.data

/** A backup that can't be imported: [problem] says why. */
class BackupException(val problem: BackupProblem, message: String) : Exception(message)
