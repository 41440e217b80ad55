/*
 * Connection lifecycle states; LinkInfo counts only ONLINE as online.
 */
package com.cytetia.uaa

enum class LinkState { IDLE, CONNECTING, ONLINE, RETRYING, FAILED }
