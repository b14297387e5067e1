/*
 * Builds the register form and the forgot-password rules from the SDK's validators on real
 * Material fields, then feeds each a table of inputs and compares the result and the error
 * messages shown. A Form holds several Validate objects, each bound to one field or, for the
 * confirm and not-equal checks, to two fields. validate() runs all of them. A single Validate runs
 * its validators in the order they were added and reports the first one that fails. Expected
 * messages are read from string resources through the themed context, so the tables follow the
 * resource text.
 */
package com.valraren.gamesdk.validator

import android.content.Context
import android.view.ContextThemeWrapper
import android.widget.CheckBox
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.validator.validateimport.AppCompatConfirmValidate
import com.valraren.gamesdk.validator.validateimport.AppCompatNotEqualValidate
import com.valraren.gamesdk.validator.validateimport.CheckBoxValidate
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.validator.validatorimport.NotEqualValidator
import com.valraren.gamesdk.validator.validatorimport.PasswordContainWhiteSpaceValidator
import com.valraren.gamesdk.validator.validatorimport.RegExpValidator
import com.valraren.gamesdk.validator.validatorimport.SimplePasswordValidator
import com.valraren.splay.R
import com.valraren.tienkiemphithien.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The forms as the register and forgot-password screens build them, on real fields. */
class FormTest : AppTest() {
    companion object {
        // The patterns RegisterAccountFragment (and RegisterGuestAccount, ForgotPassS3) give.
        const val USER_NAME = "^[A-Za-z0-9]{4,30}$"
        /**
         * The negative lookahead refuses a value made only of digits: "1234" fails and "1234a"
         * passes.
         */
        const val NOT_ONLY_DIGITS = "(?!^\\d+$)^.+$"
        /**
         * The password needs at least one letter and one digit, and 6 to 32 characters from
         * letters, digits and the listed symbols. A space is not among them, so "abc 123" already
         * fails here.
         */
        const val PASSWORD = "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#\$%&/()=?@{}.;,\'<>_~`+-:\"*\\[\\]^\\\\]{6,32}$"
    }

    /**
     * TextInputLayout reads Material theme attributes, so the views are built on the app theme
     * rather than on the bare application.
     */
    private val context: Context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    private fun msg(id: Int) = context.getString(id)

    /**
     * Each pattern rule carries its own message resource, and the pattern is set after
     * construction.
     */
    private fun regExp(message: Int, pattern: String) = RegExpValidator(context, message).apply { setPattern(pattern) }

    /**
     * A layout wrapping an edit text: the AppCompat validates take the layout, read the text
     * through its editText and put their error on the layout.
     */
    private fun field() = TextInputLayout(context).apply { addView(TextInputEditText(context)) }

    /**
     * Order decides the message: emptiness is reported before length, length before the all-digits
     * rule, and those before the simple-name rule.
     */
    private fun userNameRules(view: TextInputEditText) = Validate(view).apply {
        addValidator(NotEmptyValidator(context))
        addValidator(regExp(R.string.validator_user_name_string_length, USER_NAME))
        addValidator(regExp(R.string.validator_user_name_only_number, NOT_ONLY_DIGITS))
        addValidator(SimplePasswordValidator(context, R.string.validator_simple_user))
    }

    /**
     * One instance serves every case, so each validate() must clear the messages left by the
     * previous fill.
     */
    private inner class RegisterForm {
        val userName = TextInputEditText(context)
        val password = field()
        val confirm = field()
        val tos = CheckBox(context)
        /**
         * The confirm check compares the two password fields. The not-equal check compares the
         * user name with the password and puts its message on the password field.
         */
        val form = Form().apply {
            addValidates(userNameRules(userName))
            addValidates(AppCompatValidate(password).apply {
                addValidator(NotEmptyValidator(context))
                addValidator(regExp(R.string.validator_password_length, PASSWORD))
                addValidator(PasswordContainWhiteSpaceValidator(context))
            })
            addValidates(AppCompatConfirmValidate(password, confirm))
            addValidates(AppCompatNotEqualValidate(userName, password))
            addValidates(CheckBoxValidate(tos))
        }

        /**
         * Sets all four inputs, then returns whether every validate passed.
         */
        fun fill(name: String, pw: String, again: String, agreed: Boolean): Boolean {
            userName.setText(name)
            password.editText!!.setText(pw)
            confirm.editText!!.setText(again)
            tos.isChecked = agreed
            return form.validate()
        }

        /**
         * The user name's error is on the edit text itself, the two passwords' errors on their
         * layouts, and the box's on the CheckBox.
         */
        fun errors() = listOf(userName.error, password.error, confirm.error, tos.error).map { it?.toString() }
    }

    @Test
    fun registerFormRunsEveryCheckAndKeepsTheFirstMessageOfAField() {
        val f = RegisterForm()
        val empty = msg(R.string.validator_empty)
        // name, password, confirm, box -> result, then the messages on name, password, confirm, box.
        val cases = listOf(
                listOf("", "", "", false) to listOf(false, empty, empty, null, msg(R.string.validator_tos_required)),
                // All fixed but the confirm: the earlier messages are cleared.
                listOf("player01", "abc123", "abc124", true) to listOf(false, null, null, msg(R.string.validator_confirm_password), null),
                // The password check fails; the later not-equal check passes on the same field and keeps its message.
                listOf("player01", "abc", "abc", true) to listOf(false, null, msg(R.string.validator_password_length), null, null),
                // The password rules pass; the not-equal check puts its own message on the field.
                listOf("abc123x", "abc123x", "abc123x", true) to
                        listOf(false, null, msg(R.string.validator_username_different_from_pass), null, null),
                listOf("player01", "abc123!", "abc123!", true) to listOf(true, null, null, null, null))
        // In the first row both password fields are empty and therefore equal, so the confirm
        // field shows no message.
        for ((input, expected) in cases) {
            val result = f.fill(input[0] as String, input[1] as String, input[2] as String, input[3] as Boolean)
            assertEquals("$input", expected, listOf(result) + f.errors())
        }
    }

    @Test
    fun eachFieldShowsTheMessageOfItsFirstFailingRule() {
        val userName = TextInputEditText(context)
        val userRules = userNameRules(userName)
        // Resource ids are turned into text only when compared.
        val (empty, length, simple) = listOf(R.string.validator_empty, R.string.validator_user_name_string_length, R.string.validator_simple_user)
        // "   " counts as empty, and "user_01" fails the pattern because of the underscore.
        // Thirty-one "a"s are one over the limit, while "A1b2" seven times plus "xy" is exactly 30
        // characters and passes.
        val users = mapOf("" to empty, "   " to empty, "abc" to length, "user_01" to length, "a".repeat(31) to length,
                "1234" to R.string.validator_user_name_only_number, "abcd" to simple, "dcBA" to simple, "zzzz" to simple,
                "abce" to null, "abab" to null, "player01" to null, "A1b2".repeat(7) + "xy" to null)
        for ((value, message) in users) {
            userName.setText(value)
            // A null expectation means every rule passed and check() returned null.
            assertEquals("user name '$value'", message?.let { msg(it) }, userRules.check())
        }

        // ForgotPassS3Fragment: not empty, pattern, not the account's user name, no whitespace.
        val password = field()
        // NotEqualValidator compares against the fixed name "player01". It runs after the pattern,
        // so a password equal to the name is reported only when it is otherwise well formed.
        val passwordRules = AppCompatValidate(password).apply {
            addValidator(NotEmptyValidator(context))
            addValidator(regExp(R.string.validator_password_length, PASSWORD))
            addValidator(NotEqualValidator(context, "player01", R.string.validator_username_different_from_pass))
            addValidator(PasswordContainWhiteSpaceValidator(context))
        }
        val pattern = R.string.validator_password_length
        // "abcdef" lacks a digit, "123456" lacks a letter, "ab1" is too short, and "a1" seventeen
        // times is 34 characters. "Player01" passes, so the name comparison is case-sensitive. The
        // last value shows that a caret and a backslash are accepted.
        val passwords = mapOf("" to empty, "abcdef" to pattern, "123456" to pattern, "ab1" to pattern, "abc 123" to pattern,
                "a1".repeat(17) to pattern, "player01" to R.string.validator_username_different_from_pass,
                "Player01" to null, "a1".repeat(16) to null, "x9|!#$%&/()=?@{}.;,'<>_~`+-:\"*[]" to null, "ab12^\\" to null)
        for ((value, message) in passwords) {
            password.editText!!.setText(value)
            assertEquals("password '$value'", message?.let { msg(it) }, passwordRules.check())
        }
        // Behind the pattern no whitespace reaches this rule; on its own it refuses any.
        val whiteSpace = PasswordContainWhiteSpaceValidator(context)
        // A tab and a leading space are refused, as well as an inner space.
        assertEquals(listOf(false, false, false, true), listOf("abc 123", "abc\t123", " abc123", "abc123").map { whiteSpace.isValid(it) })
    }
}
