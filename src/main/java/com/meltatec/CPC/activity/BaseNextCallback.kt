/*
 * Shared no-argument callback that does nothing when invoked.
 */
package com.meltatec.CPC.activity

val BaseNextCallback: () -> Unit = {}
