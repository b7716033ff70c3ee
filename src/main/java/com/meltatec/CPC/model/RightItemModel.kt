package com.meltatec.CPC.model

import android.graphics.drawable.Drawable

/**
 * One entry of the title bar's menu or the share panel: its title and icon.
 */
class RightItemModel(val title: String, val icon: Drawable)
