// Stand-in for Realm Java's model annotations (io.realm.annotations), kept at run time so the in-process
// store in ../Realm.kt can find each model's primary key.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey

@Target(AnnotationTarget.FIELD)
annotation class Index

@Target(AnnotationTarget.CLASS)
annotation class RealmClass
