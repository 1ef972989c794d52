/*
 * Holds a nullable info string and an app id as a mutable, serializable pair.
 */
package com.galravex.lib.db.statistics

import java.io.Serializable

class StatisticsBean(var info: String?, var appId: String?) : Serializable
