/*
 * Numeric entry field for a double value bounded by a minimum, a maximum and a fraction-digit
 * count. Three hooks share state: an input filter that rejects keystrokes breaking the number's
 * shape, a text watcher that parses the text into mValue and range-checks it, and a focus listener
 * that swaps between bare text while editing and grouped, fixed-decimal text afterwards.
 * Programmatic setText calls clear mIsFilter and mIsCheck first, so the filter and the watcher
 * each skip one pass and then re-arm themselves. Out-of-range results go to an
 * OutOfRangeDoubleListener and focus is requested back.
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

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class DoubleInput extends EditText {
    /**
     * True once typed text or setValue produced a number; cleared when the text becomes empty or
     * just a sign or a point.
     */
    private boolean             isValueSet        = false;
    private double              mValue            = 0.0;
    private double              mMinimum          = -Double.MAX_VALUE;
    private double              mMaximum          = Double.MAX_VALUE;
    private int                 mDecimalDigits    = 2;
    /**
     * Starts with no activity, so its alerts do nothing until setOutOfRangeListener supplies one.
     */
    private OutOfRangeDoubleListener
                                mOutOfRangeDoubleListener = new OutOfRangeDoubleListener(null, mMinimum, mMaximum, mDecimalDigits);
    private Object              mHolder                   = null;
    private DoubleInputValueChangedListener
                                mDoubleInputValueChangedListener = null;
    /**
     * When false, leaving the field out of range skips the alert but still pulls focus back.
     */
    private boolean             mCheckRangeOnFocusLost    = true;
    /**
     * One-shot bypass flags: false makes the next filter call, or the next afterTextChanged, skip
     * its checks and set the flag back to true.
     */
    private boolean             mIsFilter                 = true;
    private boolean             mIsCheck                  = true;

    /**
     * Instance field initializers have already run when this body starts, so the filter, watcher
     * and focus listener registered below are not null.
     */
    public DoubleInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFilters(new InputFilter[] { mInputFilter });
        addTextChangedListener(mTextWatcher);
        setOnFocusChangeListener(mOnFocusChangeListener);
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // The hint is zero with the fraction digits in effect at construction, e.g. "0.00" in an
        // English locale; setDigitValue later does not change it.
        NumberFormat nf = NumberFormat.getInstance();

        nf.setMinimumIntegerDigits(1);
        nf.setMinimumFractionDigits(mDecimalDigits);
        nf.setMaximumFractionDigits(mDecimalDigits);
        setHint(nf.format(0));
    }

    /**
     * Replaces the out-of-range listener with a fresh one that has no activity, dropping any
     * listener set before; a later setOutOfRangeListener overrides the digit count again with that
     * listener's own.
     */
    public void setDigitValue(Integer digitValue) {
        mDecimalDigits = digitValue;
        mOutOfRangeDoubleListener = new OutOfRangeDoubleListener(null, mMinimum, mMaximum, mDecimalDigits);
    }

    private InputFilter  mInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Checks the whole would-be text, built by splicing the inserted source into dest, so
            // deletions and pastes are judged as well as single keys.
            if (mIsFilter){
                // Each character in the listed set is rewritten to '.' in the inserted text, and
                // below in the combined text, so text already holding one of those marks is
                // checked as a point.
                source = source.toString().replaceAll("[\\u066B\\u060C\\u002C]", ".");
                SpannableStringBuilder strNew = new SpannableStringBuilder(dest);

                strNew.replace(dstart, dend, source.subSequence(start, end));

                String strNewString = strNew.toString().replaceAll("[\\u066B\\u060C\\u002C]", ".");
                int i;

                // Any inserted character other than a digit, '-' or '.' rejects the whole
                // insertion by returning an empty replacement.
                for (i = start; i < end; ++i) {
                    if (!Character.isDigit(source.charAt(i))
                            && (source.charAt(i) != '-') && (source.charAt(i) != '.')) {
                        return "";
                    }
                }

                String arabicLang = Locale.getDefault().getISO3Language();
                int negativeValueCharExistence = strNewString.indexOf("-");

                // Where the default locale's ISO 639-2 code is "ara" the sign is written after the
                // number; e.g. dest "12" plus "-" gives "12-", accepted there but rejected
                // elsewhere because the sign is not at index 0.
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

                    if (negativeValueCharExistence != -1 && negativeValueCharExistence != 0) {
                    return "";
                }
                /*
                 Check if there is more than one '-' symbol.
                */
                    if (negativeValueCharExistence != -1) {
                        // A second '-' anywhere after the first is rejected, e.g. "-1-".
                        if (strNewString.indexOf("-", negativeValueCharExistence + 1) != -1) {
                            return "";
                        }
                    }
                }

                // Only one decimal point is allowed
                int decimalPointLocation = strNewString.indexOf(".");

                if (decimalPointLocation != -1
                        && strNewString.indexOf(".", decimalPointLocation + 1) != -1) {
                    return "";
                }

                NumberFormat formatter = NumberFormat.getInstance();
                formatter.setGroupingUsed(false);

                // Integer width limit taken from the wider of the formatted maximum and minimum.
                // With the default bounds this is a very long string, so the limit has no
                // practical effect.
                int digitsBeforeDecimalPoint = Math.max(formatter.format(mMaximum).length(),
                        formatter.format(mMinimum).length());

                // A sign takes one character of the integer part, so the width grows by one; e.g.
                // with minimum 0 and maximum 100 the width is max("100".length(), "0".length()) =
                // 3, and a present "-" raises it to 4.
                if (negativeValueCharExistence != -1) {
                    ++digitsBeforeDecimalPoint;
                }

                // With a point the split yields integer and fraction parts; for "." alone split
                // returns an empty array, hence the length guards.
                String[] decimalPointSplit = strNewString.split("\\.");

                 /*
                Check if number of integer digits is out of range.
                */
                if (decimalPointSplit.length > 0
                        && decimalPointSplit[0].length() > digitsBeforeDecimalPoint) {
                    // Too many integer characters: notify the listener and refuse the edit, e.g.
                    // "1234" against the width 3 above.
                    mOutOfRangeDoubleListener.outOfRangeDouble();
                    return "";
                }

              /*
              Check if number of fractional digits is out of range.
              */
                if (decimalPointSplit.length > 1) {
                    int decimalPointDigits = decimalPointSplit[1].length();

                    // In the "ara" branch a trailing sign lands in the fraction part, e.g. "1.25-"
                    // splits to "1" and "25-", so one character is discounted before comparing
                    // with mDecimalDigits.
                    if (arabicLang.equalsIgnoreCase("ara") && negativeValueCharExistence != -1) {
                        --decimalPointDigits;
                    }

                    // E.g. with 2 digits, "1.255" has 3 and is refused with the digit-count
                    // message rather than the range message.
                    if (decimalPointDigits > mDecimalDigits) {
                        mOutOfRangeDoubleListener.decimalDigitsOutOfRange();
                        return "";
                    }
                }
            }
            else {
                // Bypassed once for programmatic text, then re-armed for the next call.
                mIsFilter = true;
            }
            String arabicLang = Locale.getDefault().getISO3Language();

            // In the "ara" locale every '.' in the accepted text, typed or set in code, is shown
            // as the literal mark given here.
            if (arabicLang.equalsIgnoreCase("ara")) {
                return source.toString().replace('.', '٫');
            }
            else {
                return source;
            }
        }
    };

    private TextWatcher        mTextWatcher = new TextWatcher() {
        // Set for the duration of a pass so a nested text change during it returns at once.
        boolean isEditing;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable text) {

            // While the shared CurrencyTextWatcher is enabled and has no selected field or a
            // different one, this field does no parsing, range check or change notification.
            if (CurrencyTextWatcher.getInstance().isEnabled() && (CurrencyTextWatcher.getInstance().getSelectedText() == null  ||  CurrencyTextWatcher.getInstance().getSelectedText().getId() != getId() )) {
                    return;
            }

          if (isEditing) {
                return;
            }

            // Skips the pass that follows a programmatic setText, so those changes neither
            // re-parse nor notify mDoubleInputValueChangedListener; setValue therefore fires no
            // change callback.
            if (!mIsCheck) {
                mIsCheck = true;

                return;
            }

            isEditing = true;

            String strValue = text.toString();
            // an unparsable value is range-checked as 0
            double checkedValue = 0.0;

            // Empty text and a lone "-", "." or ".-" are partial entries: they clear the value
            // instead of being parsed.
            if ((strValue.length() > 0) && !strValue.equals("-") && !strValue.equals(".") && !strValue.equals(".-")) {
                try {
                    NumberFormat nf = NumberFormat.getInstance();
                    // Points are turned back into the default locale's decimal separator so the
                    // locale's NumberFormat parses them, e.g. "1.5" becomes "1,5" in a locale that
                    // writes a comma.
                    Double doubleVal = nf.parse(strValue.replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator())).doubleValue();

        try {
                        // Double.compare separates -0.0 from 0.0, which == treats as equal, so a
                        // negative zero is stored as positive zero.
                        if (Double.compare(doubleVal, -0.0) == 0){    // value is -0.0
                   doubleVal = 0.0;
                        }
        } catch (Exception e ) {}
                    checkedValue = doubleVal;
                    // mValue is set before the range check, so an out-of-range entry is kept and
                    // isValueOutOfRange reports it.
                    mValue = doubleVal;
                    isValueSet = true;
                } catch (Exception e) {
                }

                if (checkedValue < mMinimum || checkedValue > mMaximum) {
                    mOutOfRangeDoubleListener.outOfRangeDouble();
                    // The focus request is posted so it runs after the current event, pulling the
                    // user back to the field.
                    post(new Runnable() {
                             public void run() {
                                 requestFocus();
                             }
                         });
                }
            } else{
      isValueSet = false;
               mValue = 0.0;
            }
    // Called after every checked pass, including when the value was cleared or is out of range.
    if (mDoubleInputValueChangedListener != null)
              mDoubleInputValueChangedListener.onDoubleInputChanged(DoubleInput.this);

            isEditing = false;
        }
    };

    private View.OnFocusChangeListener
                               mOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Cleared on every focus change, gained or lost, so the next text change is skipped
            // even when neither branch calls setText.
            mIsCheck = false;

            // On focus gain the field shows the bare value for editing, without grouping and with
            // at most mDecimalDigits fraction digits; an unset value shows an empty field.
            if (hasFocus) {
                String strVal = "";

                if (isValueSet) {
                    NumberFormat f = NumberFormat.getInstance();

                    f.setGroupingUsed(false);
                    f.setMaximumFractionDigits(mDecimalDigits);
                    strVal = f.format(mValue);
                }
                mIsFilter = false;
                mIsCheck = false;
                setText(strVal);
                setSelection(strVal.length());
            }
            else {
                // Leaving the field out of range keeps the text as typed and pulls focus back.
                if ((mValue < mMinimum) || (mValue > mMaximum)) {
                    if (mCheckRangeOnFocusLost) {
                        mOutOfRangeDoubleListener.outOfRangeDouble();
                    }

                    post(new Runnable() {
                        public void run() {
                             requestFocus();
                        }
                    });
                }
                else if (isValueSet) {
                    // In range, the value is redisplayed grouped with exactly mDecimalDigits
                    // fraction digits, e.g. 1234.5 with 2 digits becomes "1,234.50" in an English
                    // locale.
                    NumberFormat nf = NumberFormat.getInstance();

                    nf.setMinimumIntegerDigits(1);
                    nf.setGroupingUsed(true);
                    nf.setMinimumFractionDigits(mDecimalDigits);
                    nf.setMaximumFractionDigits(mDecimalDigits);
                    mIsFilter = false;
                    mIsCheck = false;
                    setText(nf.format(mValue));
                }
            }
        }
    };

    /**
     * Clamps to the bounds before storing, e.g. with minimum 0 and maximum 10, 12.5 becomes 10;
     * the text is then written in the focused or unfocused style with both bypass flags cleared so
     * the filter and watcher leave it alone.
     */
    public void setValue(double value) {
        isValueSet = true;

        if (value < mMinimum) {
            value = mMinimum;
        }
        else if (value > mMaximum) {
            value = mMaximum;
        }

        mValue = value;

        NumberFormat nf = NumberFormat.getInstance();

        if (hasFocus()) {
            nf.setGroupingUsed(false);
            nf.setMinimumIntegerDigits(1);
            nf.setMaximumFractionDigits(mDecimalDigits);

            String strValue = nf.format(value);


    mIsFilter = false;
            mIsCheck = false;
            setText(strValue);
            setSelection(strValue.length());
        }
        else {
            nf.setGroupingUsed(true);
            nf.setMinimumIntegerDigits(1);
            nf.setMinimumFractionDigits(mDecimalDigits);
            nf.setMaximumFractionDigits(mDecimalDigits);

            String strValue = nf.format(value);

            mIsFilter = false;
            mIsCheck = false;
            setText(strValue);
        }
    }

    public double getValue() {
        return mValue;
    }

    public void setMinimum(double val) {
        // Keeps the listener's bounds in step so its message shows the same range.
        mMinimum = val;
        mOutOfRangeDoubleListener.setMinimum(val);
    }

    public void setMaximum(double val) {
        mMaximum = val;
        mOutOfRangeDoubleListener.setMaximum(val);
    }

    /**
     * Adopts the listener's bounds and digit count, replacing whatever setMinimum, setMaximum or
     * setDigitValue set earlier.
     */
    public void setOutOfRangeListener(OutOfRangeDoubleListener outOfRangeDoubleListener) {
        mOutOfRangeDoubleListener = outOfRangeDoubleListener;
        mMinimum = mOutOfRangeDoubleListener.getMinimum();
        mMaximum = mOutOfRangeDoubleListener.getMaximum();
        mDecimalDigits = mOutOfRangeDoubleListener.getDecimalDigits();
    }

    public void setDoubleInputValueChangedListener(DoubleInputValueChangedListener doubleInputValueChangedListener) {
        mDoubleInputValueChangedListener = doubleInputValueChangedListener;
    }

    public void setHolder(Object holder) {
        mHolder = holder;
    }

    public Object getHolder() {
        return mHolder;
    }

    /**
     * Uses the stored value, which is 0 when the field is empty.
     */
    public boolean isValueOutOfRange() {
        return (mValue < mMinimum) || (mValue > mMaximum);
    }

    public boolean isValueSet() {
        return isValueSet;
    }

    public void setCheckRangeOnFocusLost(boolean checkRangeOnFocusLost) {
        mCheckRangeOnFocusLost = checkRangeOnFocusLost;
    }
}
