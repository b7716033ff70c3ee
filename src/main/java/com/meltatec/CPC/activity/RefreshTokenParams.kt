package com.meltatec.CPC.activity

import com.meltatec.CPC.networks.HashMapNull

/** Request parameters for the token call. */
class RefreshTokenParams : HashMapNull()
