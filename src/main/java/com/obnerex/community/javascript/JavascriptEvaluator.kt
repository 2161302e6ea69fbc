package com.obnerex.community.javascript

import android.content.Context
import java.io.File

object JavascriptEvaluator {
    /** The script of the asset [file]. */
    fun getJavascriptAsString(context: Context, file: File): String =
        context.assets.open(file.path).bufferedReader().use { it.readText() }
}
