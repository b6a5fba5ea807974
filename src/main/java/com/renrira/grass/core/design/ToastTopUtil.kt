package com.renrira.grass.core.design

object ToastTopUtil {
    /**
     * Passes every argument unchanged to GrassToast.pop.
     */
    fun pop(text: String = "", yes: Boolean = false, warn: Boolean = false, err: Boolean = false) {
        GrassToast.pop(text = text, yes = yes, warn = warn, err = err)
    }
}
