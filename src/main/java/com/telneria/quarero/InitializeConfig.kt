/*
 * Holds optional startup settings, each defaulting to null.
 */
package com.telneria.quarero

data class InitializeConfig(
  val appId: String? = null,
  val backendUrl: String? = null,
  val environment: String? = null,
)
