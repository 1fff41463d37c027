/*
 * Wraps one form input: either an EditText inside a TextInputLayout, or a Spinner with a separate
 * error TextView, together with its validation rules. Callers chain setters, call init to show or
 * hide the layout and fill the spinner's adapter, then call validate. validate returns "error"
 * after showing the first failing rule's message, or "" otherwise. getText and getValue treat
 * blank text and spinner options with a value of 0 or less as no entry. The type field selects the
 * branch in each method; any other class falls through to no-op paths.
 */
package com.dev.obat24.base.object;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

@SuppressWarnings("WeakerAccess")
public class InputField {

    /**
     * Codes placed in the validation array; FIELD_SKIP_VALIDATION anywhere in it disables every
     * check.
     */
    public final static int FIELD_SKIP_VALIDATION = 0;
    public final static int FIELD_NOT_EMPTY = 1;
    public final static int FIELD_VALID_EMAIL = 2;
    public final static int FIELD_FILTER_ASCII = 3;
    public final static int FIELD_VALID_PHONE = 4;

    protected View editor;
    protected View layout;
    protected TextView errorView;
    protected SpinnerOption[] options;
    protected Integer[] validation;
    protected Integer labelResource;
    protected boolean active = true;
    /**
     * -1 means no default; doInit only applies values above 0 that are within the adapter's count.
     */
    protected int defaultSelection = -1;

    /**
     * Compared by identity, so only exactly EditText.class or Spinner.class picks a branch.
     */
    protected Class type;

    public InputField() {
        type = EditText.class;
        active = true;
    }

    public InputField(Class type) {
        this.type = type;
        active = true;
    }

    public InputField setActive(boolean active) {
        this.active = active;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public InputField setEditor(View editor) {
        this.editor = editor;
        return this;
    }

    public InputField setLayout(View layout) {
        this.layout = layout;
        return this;
    }

    public InputField setErrorView(View errorView) {
        this.errorView = (TextView) errorView;
        return this;
    }

    public InputField setOptions(SpinnerOption[] options) {
        this.options = options;
        return this;
    }

    /**
     * Copies the list into an array in iteration order.
     */
    public InputField setOptions(List<SpinnerOption> options) {
        this.options = new SpinnerOption[options.size()];
        int i = 0;
        for (SpinnerOption option : options) {
            this.options[i++] = option;
        }
        return this;
    }

    public InputField setValidation(Integer[] validation) {
        this.validation = validation;
        return this;
    }

    public InputField setLabelResource(int resource) {
        labelResource = resource;
        return this;
    }

    public InputField setDefaultSelection(int defaultSelection) {
        this.defaultSelection = defaultSelection;
        return this;
    }

    public EditText getEditor() {
        return (EditText) editor;
    }

    public Spinner getSpinner() {
        return (Spinner) editor;
    }

    public View getLayout() {
        return layout;
    }

    /**
     * Example: EditText text "  abc " returns "abc", and "   " returns null. A spinner returns the
     * selected option's display only when its value is above 0.
     */
    public String getText() {
        if (editor != null) {
            if (type == Spinner.class && options == null) {
                // spinner hasn't init
                return null;
            } else if (type == EditText.class) {
                String out = getEditor().getText().toString().trim();
                return out.isEmpty() ? null : out;
            } else if (type == Spinner.class) {
                SpinnerOption out = (SpinnerOption) getSpinner().getSelectedItem();
                return (out == null || out.getValue() <= 0) ? null : out.getDisplay();
            }
        }

        return null;
    }

    /**
     * Only spinners yield a real value; an EditText field, or a spinner without options, returns
     * -1.
     */
    public int getValue() {
        if (editor != null) {
            if (type == Spinner.class && options == null) {
                // spinner hasn't init
                return -1;
            } else if (type == Spinner.class) {
                SpinnerOption out = (SpinnerOption) getSpinner().getSelectedItem();
                return (out != null ? out.getValue() : -1);
            }
        }

        return -1;
    }

    /**
     * An inactive field is hidden (GONE) and not populated; an active one is shown and set up.
     */
    public InputField init(Activity activity) {
        if (!active) {
            LayoutUtils.getInstance().setVisibility(layout, View.GONE);
        } else {
            LayoutUtils.getInstance().setVisibility(layout, View.VISIBLE);
            doInit(activity);
        }

        return this;
    }

    /**
     * Runs setup even for an inactive field and leaves the layout's visibility unchanged.
     */
    public InputField init(Activity activity, boolean force) {
        doInit(activity);
        return this;
    }

    /**
     * The spinner branch needs an editor and options; the ArrayAdapter shows each option through
     * toString. Example: defaultSelection 2 with three options selects index 2; with two options
     * the selection is left as it is.
     */
    private void doInit(Activity activity) {
        if (type == EditText.class && editor != null) {
            // do nothing
        } else if (type == Spinner.class && editor != null && options != null) {
            ArrayAdapter<SpinnerOption> spinnerArrayAdapter = new ArrayAdapter<>(
                    activity, android.R.layout.simple_spinner_item,
                    options
            );
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            getSpinner().setAdapter(spinnerArrayAdapter);

            if (defaultSelection > 0 && getSpinner().getCount() > defaultSelection) {
                getSpinner().setSelection(defaultSelection);
            }
        }
    }

    /**
     * The listener is attached only for IME_ACTION_GO; other actions set just the IME option.
     */
    public InputField applyIme(int imeAction, TextView.OnEditorActionListener listener) {
        if (type == EditText.class && editor != null) {
            getEditor().setImeOptions(imeAction);

            if (imeAction == EditorInfo.IME_ACTION_GO && listener != null) {
                getEditor().setOnEditorActionListener(listener);
            }
        }

        return this;
    }

    /**
     * Uses the label resource when set, otherwise a fixed fallback label, to fill the formatted
     * error messages.
     */
    public String validate(Activity activity) {
        String label = "Salah satu isian";
        if (labelResource != null) {
            label = activity.getString(labelResource);
        }

        DebugUtils.getInstance().v("validate: spinner " + label);

        if (!active) {
            // do nothing
        } else if ((editor != null && (type != Spinner.class || (errorView != null && options != null)))
                && (validation != null && validation.length != 0) && !Arrays.asList(validation).contains(FIELD_SKIP_VALIDATION)) {
            // Rules are tested in the order not-empty, email, ASCII, phone, and the first failure
            // wins. Empty text passes the email, ASCII and phone rules. The literal "white", in
            // any case, also passes the email rule. For a spinner, the ASCII rule fails on no
            // selection, just as not-empty does. Example: "0812345" (7 characters) fails the phone
            // rule.
            if (Arrays.asList(validation).contains(FIELD_NOT_EMPTY) &&
                    ((type == EditText.class && getText() == null) || (type == Spinner.class && getValue() <= 0))) {
                doValidateExtra(false, String.format(activity.getString(R.string.field_empty), label));
                return "error";
            } else if (Arrays.asList(validation).contains(FIELD_VALID_EMAIL) &&
                    (getText() != null && !Patterns.EMAIL_ADDRESS.matcher(getText()).matches() &&
                            !getText().toLowerCase().equals("white"))) {
                doValidateExtra(false, String.format(activity.getString(R.string.field_invalid), label));
                return "error";
            } else if (Arrays.asList(validation).contains(FIELD_FILTER_ASCII) &&
                    ((type == EditText.class && getText() != null && !getText().equals(AppUtils.getInstance().filterAscii(getText()))) ||
                            (type == Spinner.class && getValue() <= 0))) {
                doValidateExtra(false, String.format(activity.getString(R.string.field_ascii_false), label));
                return "error";
            } else if (Arrays.asList(validation).contains(FIELD_VALID_PHONE) &&
                    (type == EditText.class && getText() != null && getText().length() < 10)) {
                doValidateExtra(false, String.format(activity.getString(R.string.field_invalid), label));
                return "error";
            }
            // Reached only when no rule failed; this clears any error shown earlier.
            doValidateExtra(true, "");
        } else {
            DebugUtils.getInstance().v("validate: SKIPPED " + label);
        }

        return "";
    }

    /**
     * For EditText the layout must be a TextInputLayout, since it is cast without a check; for a
     * spinner the errorView is filled and shown only when invalid.
     */
    protected void doValidateExtra(boolean valid, String message) {
        DebugUtils.getInstance().v("validate: do validate extra " + message);
        if (type == EditText.class) {
            if (valid) {
                // clear the error message
                ((TextInputLayout) layout).setError(null);
                ((TextInputLayout) layout).setErrorEnabled(false);
            } else {
                // the error message is shown with a trailing space
                message += " ";
                ((TextInputLayout) layout).setErrorEnabled(true);
                ((TextInputLayout) layout).setError(message);
            }
        } else if (type == Spinner.class) {
            DebugUtils.getInstance().v("validate: spinner " + message);
            errorView.setText((valid? "" : message));
            LayoutUtils.getInstance().setVisibility(errorView, !valid);
        }
    }

    /**
     * Shows a message without running any rule; it never clears, so an error shown this way stays
     * until a later validate passes.
     */
    public void setError(String message) {
        if (type == EditText.class) {
            ((TextInputLayout) layout).setErrorEnabled(true);
            ((TextInputLayout) layout).setError(message);
        } else if (type == Spinner.class) {
            errorView.setText(message);
            LayoutUtils.getInstance().setVisibility(errorView, View.VISIBLE);
        }
    }

    public void requestFocus() {
        if (type == EditText.class) {
            getEditor().requestFocus();
        } else if (type == Spinner.class) {
            getSpinner().requestFocus();
        }
    }

    /**
     * Unboxes labelResource, so calling this before setLabelResource throws NullPointerException.
     */
    public int getLabelResource() {
        return labelResource;
    }

    /**
     * Strips every character but digits, and puts a single leading plus back if any plus was
     * present. Example: "08-12 a+3" becomes "+08123". The setText call fires this watcher again,
     * but the cleaned text then matches the pattern, so no further rewrite happens.
     */
    public static TextWatcher getPhoneTextWatcher(final EditText editor) {
        DebugUtils.getInstance().v("getPhoneTextWatcher");
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void afterTextChanged(Editable editable) {
                try {
                    if (editable != null && editor != null && editor.getText() != null) {
                        DebugUtils.getInstance().v("afterTextChanged on: " + editor.getText());
                        String phoneNumber = editor.getText() != null ? editor.getText().toString() : "";
                        boolean isValid = Pattern.matches("^\\+?\\d*$", phoneNumber);

                        if (!isValid) {
                            String result = editor.getText().toString();
                            if (result.length() > 0) {
                                Boolean isPlus = result.contains("+");

                                result = result.replaceAll(Pattern.quote("+"), "");
                                result = (isPlus ? "+" : "") + result.replaceAll("[^0-9]", "");
                                editor.setText(result);
                                DebugUtils.getInstance().v("afterTextChanged result: " + result);
                            }
                        }
                    }
                } catch (Exception e) {
                    DebugUtils.getInstance().v("InputField:: getPhoneTextWatcher: "+e.getMessage());
                }
            }
        };
    }

    /**
     * Re-runs the enclosing field's validate after every edit, so errors appear and clear while
     * typing.
     */
    class BaseTextWatcher implements TextWatcher {

        private Activity activity;

        public BaseTextWatcher(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            InputField.this.validate(activity);
        }
    }
}
