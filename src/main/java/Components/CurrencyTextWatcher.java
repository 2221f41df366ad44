/*
 * Process-wide single focus listener that, when a field other than the selected one loses focus,
 * reparses that field's text with the default locale's number format and writes it back in plain
 * notation. When a field gains focus it moves the caret to the selection end. The selected field
 * and the enabled flag are shared state that DoubleInput's text watcher reads to decide whether to
 * skip its own checks.
 */
package Components;

import android.view.View;
import android.widget.EditText;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class CurrencyTextWatcher implements View.OnFocusChangeListener{
    EditText selectedText;
    /**
     * Created eagerly; getInstance returns this object, and the setters below write to it
     * directly.
     */
    private static CurrencyTextWatcher myInstance = new CurrencyTextWatcher();
    boolean enabled = false;
    private DoubleInputValueChangedListener div;

    private CurrencyTextWatcher(){
    }

    public void setInstance(EditText pEdit){
        myInstance.selectedText = pEdit;
    }

    public void setListener(DoubleInputValueChangedListener div){
        myInstance.div = div;

    }
    public Boolean isEnabled(){
        return this.enabled;
    }

    public void setEnabled(boolean b) {
      enabled = b;
    }

    public EditText getSelectedText() {
       return selectedText;
    }

    public static CurrencyTextWatcher getInstance(){
        return myInstance;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus){

        // Validation runs only when a view other than the selected one loses focus; with no
        // selected field nothing is validated.
        if (!hasFocus && selectedText != null && view.getId() != selectedText.getId()) {
            //validate the input;
            validateInput((EditText) view);
        } else if (hasFocus) {
            EditText g =(EditText)view;
             g.setSelection(g.getSelectionEnd());
        }
   }

    public void validateInput(EditText edit){

        final String text = edit.getText().toString();
        Double finalValue=0.00;
        NumberFormat nf = NumberFormat.getInstance();

        // A parse failure, such as on empty text, is swallowed and leaves the field as typed.
        try {
            double val = nf.parse(text).doubleValue();

            if (Double.compare(val, -0.0) == 0) // value is -0.0
            {
                val = 0.0;
            }


            finalValue = val;
            // The value is written in plain notation with the locale's decimal mark, so for example
            // "1,5" parsed in a German locale stays "1,5".
            edit.setText(BigDecimal.valueOf(finalValue).toPlainString()
                    .replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator()));
            edit.setSelection(edit.getSelectionEnd());
        } catch (Exception e) {
        }
    }




}
