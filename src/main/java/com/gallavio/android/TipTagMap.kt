/*
 * A HashMap keyed by JITTipsController.TipTag with Long values.
 */
package com.gallavio.android

class TipTagMap: HashMap<JITTipsController.TipTag, Long>()
