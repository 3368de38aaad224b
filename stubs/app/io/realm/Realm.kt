// Stand-in for Realm Java (io.realm), whose engine is native and Android-only: a small in-process object store
// with just the members this app calls. One store per configured file; insertOrUpdate replaces by the
// @PrimaryKey field; queries read fields by name, and() binds tighter than or().
package io.realm

import android.content.Context
import io.realm.annotations.PrimaryKey
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.locks.ReentrantLock

enum class Sort { ASCENDING, DESCENDING }

class RealmConfiguration private constructor(internal val path: String) {
    class Builder {
        private var name = "default.realm"
        fun name(name: String) = apply { this.name = name }
        /**
         * This stub ignores the schema version and the migration flag, and the built configuration
         * keeps only the file path. Realm stores both in the configuration.
         */
        fun schemaVersion(version: Long) = this
        fun deleteRealmIfMigrationNeeded() = this
        fun build() = RealmConfiguration(File(Realm.filesDir, name).absolutePath)
    }
}

internal class Store {
    val lock = ReentrantLock()
    val tables = HashMap<Class<*>, MutableList<RealmObject>>()
    fun table(clazz: Class<*>) = tables.getOrPut(clazz) { ArrayList() }
}

abstract class RealmObject {
    @Transient internal var realm: Realm? = null

    fun deleteFromRealm() {
        checkNotNull(realm) { "Object is not managed by a Realm" }.delete(this)
    }
}

class Realm private constructor(private val store: Store) {

    fun beginTransaction() = store.lock.lock()

    fun commitTransaction() = store.lock.unlock()

    /**
     * close does nothing in this stub, so an instance still works after it. In Realm, a closed
     * instance throws when used.
     */
    fun close() {}

    fun insertOrUpdate(obj: RealmObject) {
        checkInTransaction()
        val copy = obj.javaClass.getDeclaredConstructor().newInstance()
        modelFields(obj.javaClass).forEach { it.set(copy, it.get(obj)) }
        copy.realm = this
        val key = primaryKey(obj)
        synchronized(store) {
            val table = store.table(obj.javaClass)
            val index = table.indexOfFirst { key != null && primaryKey(it) == key }
            if (index >= 0) table[index] = copy else table.add(copy)
        }
    }

    fun <E : RealmObject> where(clazz: Class<E>) = RealmQuery(this, clazz)

    @Suppress("UNCHECKED_CAST")
    internal fun <E : RealmObject> all(clazz: Class<E>): List<E> = synchronized(store) { store.table(clazz).toList() as List<E> }

    internal fun delete(obj: RealmObject) {
        checkInTransaction()
        synchronized(store) { store.table(obj.javaClass).removeIf { it === obj } }
    }

    private fun checkInTransaction() = check(store.lock.isHeldByCurrentThread) { "Not in a write transaction" }

    private fun primaryKey(obj: RealmObject) =
        modelFields(obj.javaClass).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }?.get(obj)

    companion object {
        internal var filesDir: File? = null
        private var defaultConfiguration: RealmConfiguration? = null
        private val stores = HashMap<String, Store>()

        fun init(context: Context) {
            filesDir = context.filesDir
        }

        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        fun getDefaultInstance(): Realm {
            val path = checkNotNull(defaultConfiguration) { "Call Realm.init and setDefaultConfiguration first" }.path
            return Realm(synchronized(stores) { stores.getOrPut(path) { Store() } })
        }

        /** The fields a model declares below RealmObject, readable by name. */
        internal fun modelFields(clazz: Class<*>): List<Field> {
            val fields = ArrayList<Field>()
            var c: Class<*>? = clazz
            while (c != null && c != RealmObject::class.java) {
                c.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.forEach { it.isAccessible = true; fields.add(it) }
                c = c.superclass
            }
            return fields
        }
    }
}

class RealmQuery<E : RealmObject> internal constructor(private val realm: Realm, private val clazz: Class<E>) {
    // Conditions as an OR of AND groups: or() opens a new group, so and() binds tighter.
    private val groups = mutableListOf(mutableListOf<(E) -> Boolean>())
    private var sortField: String? = null
    private var sortOrder = Sort.ASCENDING

    fun equalTo(field: String, value: Any?) = add { compare(get(it, field), value) == 0 }

    fun notEqualTo(field: String, value: Any?) = add { compare(get(it, field), value) != 0 }

    fun lessThan(field: String, value: Number) = add { compare(get(it, field), value) < 0 }

    fun or() = apply { groups.add(mutableListOf()) }

    fun and() = this

    fun sort(field: String, order: Sort) = apply { sortField = field; sortOrder = order }

    /**
     * The results are a fixed snapshot of the store taken at this call. Realm's RealmResults are
     * live and reflect later writes.
     */
    fun findAll(): RealmResults<E> {
        var items = realm.all(clazz).filter { item -> groups.any { group -> group.all { it(item) } } }
        sortField?.let { field ->
            items = items.sortedWith { a, b -> compare(get(a, field), get(b, field)) }
            if (sortOrder == Sort.DESCENDING) items = items.reversed()
        }
        return RealmResults(items)
    }

    fun findFirst(): E? = findAll().firstOrNull()

    private fun add(condition: (E) -> Boolean) = apply { groups.last().add(condition) }

    private fun get(item: E, field: String): Any? =
        (Realm.modelFields(clazz).firstOrNull { it.name == field } ?: throw IllegalArgumentException("Unknown field $field")).get(item)

    @Suppress("UNCHECKED_CAST")
    private fun compare(a: Any?, b: Any?): Int = when {
        a == null || b == null -> if (a == b) 0 else if (a == null) -1 else 1
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        else -> (a as Comparable<Any>).compareTo(b)
    }
}

class RealmResults<E : RealmObject> internal constructor(private val items: List<E>) : AbstractList<E>() {
    override val size get() = items.size

    override fun get(index: Int) = items[index]

    fun deleteAllFromRealm(): Boolean {
        items.forEach { it.deleteFromRealm() }
        return items.isNotEmpty()
    }
}
