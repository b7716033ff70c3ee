/*
 * Parameter map type for the upload request, with HashMapNull's behavior unchanged.
 */
package com.meltatec.CPC.activity

import com.meltatec.CPC.networks.HashMapNull

class FaceUploadParams : HashMapNull()
