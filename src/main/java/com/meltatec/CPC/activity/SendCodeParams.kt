/*
 * Parameter map type for the SMS-code GET request, filled in by SendCodeMapper.
 */
package com.meltatec.CPC.activity

import com.meltatec.CPC.networks.HashMapNull

class SendCodeParams : HashMapNull()
