/*
 * Groups the server addresses, platform number and user credentials for login.
 */
package com.telneria.quarero.adapter.im.openim

data class OpenImLoginParams(
  val apiAddr: String,
  val wsAddr: String,
  val platformId: Int,
  val userId: String,
  val token: String,
)
