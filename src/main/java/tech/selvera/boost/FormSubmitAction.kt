/*
 * Function0 wrapper that keeps a form's fields and flags and, when invoked, passes them unchanged
 * to MainActivity.submitForm.
 */
package tech.selvera.boost

import android.widget.EditText
import kotlin.jvm.internal.Ref

class FormSubmitAction(private val email: EditText, private val password: EditText, private val register: Boolean, private val consent: Ref.ObjectRef<*>, private val activity: MainActivity, private val terms: Ref.ObjectRef<*>, private val age: Ref.ObjectRef<*>, private val friend: EditText) : Function0<Unit> {
    override fun invoke() {
        MainActivity.submitForm(email, password, register, consent, activity, terms, age, friend)
    }
}
