package com.renvonia.gateway

/** La pasarela dejó de estar activa; no se debe reintentar. */
class GatewayInactiveException(message: String) : Exception(message)
