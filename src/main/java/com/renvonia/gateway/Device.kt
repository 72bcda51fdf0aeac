/*
 * A device identified by id and name, with an optional IMEI and SIM.
 */
package com.renvonia.gateway

data class Device(val id: String, val name: String, val imei: String?, val sim: String?)
