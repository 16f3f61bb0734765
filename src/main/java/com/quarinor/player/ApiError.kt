package com.quarinor.player

/** Erro retornado pela API. */
class ApiError(message: String) : Exception(message)
