/*
 * Parameter map type for the reset-password POST, filled with phone, area code, code and new
 * password in resetPassword.
 */
package com.meltatec.CPC.activity

import com.meltatec.CPC.networks.HashMapNull

class ModifyPasswordParams : HashMapNull()
