/*
 * A serializable zone key made of an id and a global flag, with a revision number.
 */
package com.veltevex.model

import java.io.Serializable

data class ZoneForUpdatesModel(val id: Int, val isGlobal: Boolean, val revision: Int) : Serializable
