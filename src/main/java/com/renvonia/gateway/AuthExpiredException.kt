package com.renvonia.gateway

/** La sesión (JWT) de usuario caducó. */
class AuthExpiredException : Exception("Sesión expirada")
