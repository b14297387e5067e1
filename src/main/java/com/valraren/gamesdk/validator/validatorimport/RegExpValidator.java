/*
 * Regex rule whose pattern is supplied after construction through setPattern; the error message
 * resource goes to the base class.
 */
package com.valraren.gamesdk.validator.validatorimport;

import android.content.Context;

import androidx.annotation.StringRes;

import com.valraren.gamesdk.validator.AbstractValidator;

import java.util.regex.Pattern;

/**
 * Passes when the whole value matches the pattern. Java, so that Kotlin callers can use both
 * setPattern(...) and the property form pattern = ... on the same class.
 */
public class RegExpValidator extends AbstractValidator {
    private String pattern;

    public RegExpValidator(Context context, @StringRes int errorMessage) {
        super(context, errorMessage);
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public boolean isValid(String value) {
        // The pattern must be set before the first call and is compiled again on every call;
        // matches() needs the whole value to fit, so "[0-9]+" rejects "12a".
        return Pattern.compile(pattern).matcher(value).matches();
    }
}
