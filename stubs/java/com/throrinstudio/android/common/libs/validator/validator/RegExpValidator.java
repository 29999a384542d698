// Stand-in for Android-Validator's RegExpValidator (no registry serves it): accepts a value the whole of
// which matches the set pattern.
package com.throrinstudio.android.common.libs.validator.validator;

import android.content.Context;

import com.throrinstudio.android.common.libs.validator.ValidatorException;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegExpValidator {
	private String pattern;

	public RegExpValidator(Context context) {
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public boolean isValid(String value) throws ValidatorException {
		if (pattern == null) throw new ValidatorException("No pattern set");
		try {
			return value != null && Pattern.compile(pattern).matcher(value).matches();
		} catch (PatternSyntaxException e) {
			throw new ValidatorException(e.getMessage());
		}
	}
}
