package com.renrira.grass.core.design

object ToastTopUtil {
    /**
     * Passes every argument unchanged to GrassToast.pop. message is another name for text, and
     * isSuccess/success, isWarning/warning and isError/error are other names for yes, warn and err.
     */
    fun pop(
        text: String = "",
        yes: Boolean = false,
        warn: Boolean = false,
        err: Boolean = false,
        message: String = "",
        isSuccess: Boolean = false,
        success: Boolean = false,
        isWarning: Boolean = false,
        warning: Boolean = false,
        isError: Boolean = false,
        error: Boolean = false,
    ) {
        GrassToast.pop(
            text = text.ifEmpty { message },
            yes = yes || isSuccess || success,
            warn = warn || isWarning || warning,
            err = err || isError || error,
        )
    }
}
