package com.meltatec.CPC.activity

import com.yalantis.ucrop.UCropActivity

/**
 * The crop screen for a single picked picture (request 69): UCrop's own screen, declared under the
 * app's package.
 */
class MyUCropActivity : UCropActivity()
