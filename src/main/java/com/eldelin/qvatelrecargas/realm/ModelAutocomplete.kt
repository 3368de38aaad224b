/*
 * Stores one autocomplete word in Realm, indexed for lookups and keyed by a random Long.
 */
package com.eldelin.qvatelrecargas.realm

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.util.UUID

@RealmClass
open class ModelAutocomplete (): RealmObject() {

    @PrimaryKey
    var id: Long

    @Index
    var word: String = ""

    init {
        val uuid: UUID = UUID.randomUUID()
        // The key is only the upper 64 bits of a random UUID, so duplicates are unlikely but not
        // ruled out.
        this.id = uuid.mostSignificantBits
        this.word = ""
    }

    constructor(word: String): this() {
        this.word = word
    }

    companion object {
        const val FIELD_ID: String = "id"
        const val FIELD_WORD: String = "word"
    }
}
