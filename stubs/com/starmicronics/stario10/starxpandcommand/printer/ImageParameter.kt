/* Stand-in for the StarIO10 SDK's printer parameters. */
package com.starmicronics.stario10.starxpandcommand.printer

import android.graphics.Bitmap

enum class CutType { Partial }

class ImageParameter(val image: Bitmap, val width: Int)
