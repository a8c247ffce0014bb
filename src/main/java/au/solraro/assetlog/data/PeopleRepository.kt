package au.solraro.assetlog.data

import au.solraro.assetlog.db.People

/**
 * Arguments are positional, so their order must follow Person's constructor, ending with member_id
 * as memberId.
 */
fun People.toModel() = Person(id, name, phone, email, notes, member_id)
