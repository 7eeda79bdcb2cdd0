// Stand-in for UMP's FormError: an error code and a message handed to failure callbacks.
package com.google.android.ump

class FormError(val errorCode: Int, val message: String)
