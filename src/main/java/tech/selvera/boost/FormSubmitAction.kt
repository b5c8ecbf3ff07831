package tech.selvera.boost

import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * Forwards to submitForm with the arguments in exactly this order.
 */
class FormSubmitAction(private val input1: EditText, private val input2: EditText, private val enabled: Boolean, private val state1: Ref.ObjectRef<*>, private val activity: MainActivity, private val state2: Ref.ObjectRef<*>, private val state3: Ref.ObjectRef<*>, private val input3: EditText) : Function0<Unit> {
    override fun invoke() {
        MainActivity.submitForm(input1, input2, enabled, state1, activity, state2, state3, input3)
    }
}
