package callbacks

import android.view.View

interface InputTextListener {
    fun onInputText(view: View, text: String)
}
