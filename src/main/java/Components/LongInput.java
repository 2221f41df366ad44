/*
 * Numeric entry field for a whole-number value bounded by a minimum and a maximum, with one
 * optional exception value accepted outside the bounds. An input filter rejects keystrokes that
 * break the number's shape, a text watcher parses the text into mValue and range-checks it, and a
 * focus listener swaps between bare digits while editing and formatted text afterwards.
 * Programmatic setText calls clear mIsFilter and mIsCheck so the filter and the watcher each skip
 * one pass. Range failures go to an OutOfRangeLongListener and focus is requested back.
 */
package Components;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.text.NumberFormat;
import java.util.Locale;

public class LongInput extends EditText {
    /**
     * When set, a zero value shows as an empty field while focused and as a formatted 0 after
     * focus leaves.
     */
    private boolean isSetZeroFlagOnFocus = false;
    private boolean isValueSet = false;
    private int mMinimumIntegerDigits = 1;
    private boolean isGroupingUsed = true;
    private long mValue = 0;
    /**
     * A single value let through every range check while isExceptionValueSet is true.
     */
    private long mExceptionValue = 0;
    private boolean isExceptionValueSet = false;
    private long mMinimum = Long.MIN_VALUE;
    private long mMaximum = Long.MAX_VALUE;
    private OutOfRangeLongListener mOutOfRangeLongListener = new OutOfRangeLongListener(null, mMinimum, mMaximum);
    /**
     * One-shot bypass flags: false makes the next filter call or afterTextChanged skip its checks
     * and reset the flag.
     */
    private boolean             mIsFilter                 = true;
    private boolean             mIsCheck                  = true;

    public LongInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFilters(new InputFilter[] { mInputFilter });
        addTextChangedListener(mTextWatcher);
        setOnFocusChangeListener(mOnFocusChangeListener);
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The hint is a formatted zero in the default locale.
        setHint(NumberFormat.getInstance().format(0));
    }

    private InputFilter mInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
      if (mIsFilter){
                SpannableStringBuilder strNew = new SpannableStringBuilder(dest);

                strNew.replace(dstart, dend, source.subSequence(start, end));

                String strNewString = strNew.toString();
                // '-' is accepted only when the minimum is negative; with minimum 0 a typed "-" is
                // refused outright.
                boolean isNegativeAccepted = mMinimum < 0;
                int i;

                // Only digits, and the sign when allowed, may be inserted; anything else,
                // including a decimal point, drops the whole insertion.
                for (i = start; i < end; ++i) {
                    if (!Character.isDigit(source.charAt(i))
                            && !(isNegativeAccepted && (source.charAt(i) == '-'))) {
                        return "";
                    }
                }

                /*
                 Now look for mistakes
                 */
                String arabicLang = Locale.getDefault().getISO3Language();

                int negativeValueCharExistence = strNewString.indexOf("-");

                // In the "ara" locale the sign must be last, e.g. "12-"; elsewhere it must be
                // first and appear once, so "-12" passes while "1-2" and "--1" fail.
                if (arabicLang.equalsIgnoreCase("ara")) {
                    /*
                    Allow symbol("-") only as the last character.
                    */
                    if (negativeValueCharExistence != -1
                            && negativeValueCharExistence != strNewString.length() - 1) {
                        return "";
                    }
                }
                else {
                /*
                Allow symbol("-") before first character. assure that next character is not -.
                */
                    if (negativeValueCharExistence != -1) {
                        if (negativeValueCharExistence != 0) {
                            return "";
                        }
                /*
                 Check if there is more than one '-' symbol.
                */
                        else if (strNewString.indexOf("-", negativeValueCharExistence + 1) != -1) {
                            return "";
                        }
                    }
                }

                NumberFormat formatter = NumberFormat.getInstance();
                formatter.setGroupingUsed(false);

                // Width is the longer of the maximum's digits and the minimum's digits without its
                // sign; e.g. minimum -50 and maximum 1000 give max(4, 2) = 4, and a present sign
                // adds one, allowing "-1234", which the watcher then reports as below -50.
                int digitsBeforeDecimalPoint = Math.max(formatter.format(mMaximum).length(),
                        Long.toString(mMinimum).length() - (mMinimum < 0 ? 1 : 0));

                if (negativeValueCharExistence != -1) {
                    ++digitsBeforeDecimalPoint;
                }

                 /*
                Check if number of integer digits is out of range.
                */
                if (strNewString.length() > digitsBeforeDecimalPoint) {
                    mOutOfRangeLongListener.outOfRangeLong();
                    return "";
                }
            }
            else {
                // Bypassed once for programmatic text and re-armed.
                mIsFilter = true;
            }
            return source;
        }
    };

    private TextWatcher mTextWatcher = new TextWatcher() {
        boolean isEditing;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable text) {

            if (isEditing) {
                return;
            }

            // Skips the pass after a programmatic setText, so text written by setValue or the
            // focus listener is not re-parsed or range-checked.
            if (!mIsCheck) {
                mIsCheck = true;

                return;
            }

            isEditing = true;

            String strValue = text.toString();

            // Empty text or a lone "-" clears the value rather than being parsed.
            if ((strValue.length() > 0) && !strValue.equals("-")) {
                NumberFormat nf = NumberFormat.getInstance();
                // an unparsable value is range-checked as 0
                long longVal = 0L;

                try {
                    // On a parse failure mValue and isValueSet keep their previous state.
                    longVal = nf.parse(strValue).longValue();
                    mValue = longVal;
                    isValueSet = true;
                } catch (Exception e) {
                }

                // The exception value skips the range check; e.g. with exception 0 and minimum 1,
                // typing "0" raises no alert.
                if ((!isExceptionValueSet || (mExceptionValue != longVal))
                        && ((longVal < mMinimum) || (longVal > mMaximum))) {
                    mOutOfRangeLongListener.outOfRangeLong();
                    // The focus request is posted so it runs after the current event.
                    post(new Runnable() {
                             public void run() {
                                 requestFocus();
                             }
                         });
                }
            } else {
                isValueSet = false;
                mValue = 0L;
            }

            isEditing = false;
        }
    };

    private OnFocusChangeListener
                   mOnFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Focus gain shows bare digits without grouping for editing; an unset value or, with
            // the zero flag, a zero value shows an empty field.
            if (hasFocus) {
                String strVal = "";

                if (isValueSet) {
                    NumberFormat f = NumberFormat.getInstance();

                    f.setGroupingUsed(false);
                    strVal = f.format(mValue);
                }

                if (isSetZeroFlagOnFocus) {
                    if (mValue == 0) {
                        strVal = "";
                    }
                }

                mIsFilter = false;
                mIsCheck = false;
                setText(strVal);
                setSelection(strVal.length());
            }
            else {
                // In range or equal to the exception value, the value is reformatted with the
                // configured minimum integer digits and grouping, e.g. 7 with 3 minimum digits
                // becomes "007" and 12345 with grouping "12,345" in an English locale.
                if ((isExceptionValueSet && (mExceptionValue == mValue))
                        || ((mValue >= mMinimum) && (mValue <= mMaximum))) {
                    if (isValueSet) {
                        NumberFormat nf = NumberFormat.getInstance();

                        nf.setMinimumIntegerDigits(mMinimumIntegerDigits);
                        nf.setGroupingUsed(isGroupingUsed);

                        String strValue = nf.format(mValue);

                        mIsFilter = false;
                        mIsCheck = false;
                        setText(strValue);
                    }

                    // With the zero flag a zero value, including an empty field whose mValue was
                    // reset to 0, is written back as a formatted zero; the watcher skips this
                    // text, so isValueSet stays as it was.
                    if (isSetZeroFlagOnFocus) {
                        if (mValue == 0) {
                            mIsFilter = false;
                            mIsCheck = false;

                            NumberFormat nf = NumberFormat.getInstance();

                            nf.setMinimumIntegerDigits(mMinimumIntegerDigits);
                            nf.setGroupingUsed(isGroupingUsed);
                            setText(nf.format(0L));
                        }
                    }
                } else {
                    // Out of range: alert and pull focus back, leaving the text as typed.
                    mOutOfRangeLongListener.outOfRangeLong();
                    post(new Runnable() {
                             public void run() {
                                 requestFocus();
                             }
                         });
                }
            }
        }
    };

    /**
     * Stores the exception value unchanged and clamps anything else, e.g. with bounds 1 to 10, 0
     * becomes 1 and 15 becomes 10; the text is written in the focused or unfocused style with the
     * bypass flags cleared.
     */
    public void setValue(long value) {
        long newValue = value;

        isValueSet = true;

        if (isExceptionValueSet && (mExceptionValue == value)) {
            newValue = value;
        } else if ((value < mMinimum) || (value > mMaximum)) {
            newValue = mMinimum;

            if (value > mMaximum) {
                newValue = mMaximum;
            }
        }

        mValue = newValue;

        NumberFormat nf = NumberFormat.getInstance();

        if (hasFocus()) {
            nf.setGroupingUsed(false);
            nf.setMinimumIntegerDigits(mMinimumIntegerDigits);

            String strValue = nf.format(newValue);

            mIsFilter = false;
            mIsCheck = false;
            setText(strValue);
            setSelection(strValue.length());
        }
        else {
            nf.setGroupingUsed(isGroupingUsed);
            nf.setMinimumIntegerDigits(mMinimumIntegerDigits);

            String strValue = nf.format(newValue);

            mIsFilter = false;
            mIsCheck = false;
            setText(strValue);
        }
    }

    public long getValue() {
        return mValue;
    }

    public void setMinimum(long val) {
        // Also updates the listener so its message shows the same range.
        mMinimum = val;
        mOutOfRangeLongListener.setMinimum(val);
    }

    public void setMaximum(long val) {
        mMaximum = val;
        mOutOfRangeLongListener.setMaximum(val);
    }

    public void setOutOfRangeListener(OutOfRangeLongListener outOfRangeLongListener) {
        // Adopts the listener's bounds, replacing earlier setMinimum and setMaximum values.
        mOutOfRangeLongListener = outOfRangeLongListener;
        mMinimum = mOutOfRangeLongListener.getMinimum();
        mMaximum = mOutOfRangeLongListener.getMaximum();
    }

    public boolean isValueOutOfRange() {
        boolean result = false;

        // The exception value never counts as out of range.
        if (!isExceptionValueSet || (mExceptionValue != mValue)) {
            result = (mValue < mMinimum) || (mValue > mMaximum);
        }

        return result;
    }

    public boolean isValueSet() {
        return isValueSet;
    }

    public void setZeroFlagOnFocus(boolean flag) {
        isSetZeroFlagOnFocus = flag;
    }

    public void setMinimumIntegerDigits(int minimumIntegerDigits) {
        // Affects only later formatting; the current text is not reformatted.
        mMinimumIntegerDigits = minimumIntegerDigits;
    }

    public void useGrouping(boolean isGroupingUsed) {
        this.isGroupingUsed = isGroupingUsed;
    }

    public void setExceptionValue(long exceptionValue) {
        mExceptionValue = exceptionValue;
        isExceptionValueSet = true;
    }
}
