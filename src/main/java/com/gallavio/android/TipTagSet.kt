/*
 * A HashSet of strings given its own named type.
 */
package com.gallavio.android

class TipTagSet: HashSet<String>()
