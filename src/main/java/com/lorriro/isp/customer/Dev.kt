/*
 * One device's address, optional name, average, jitter, loss count and wired flag.
 */
package com.lorriro.isp.customer

data class Dev(val ip: String, val name: String?, val avg: Double?, val jitter: Double?, val loss: Int, val wired: Boolean?)
