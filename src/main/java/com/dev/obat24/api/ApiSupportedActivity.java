package com.dev.obat24.api;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DataUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.MessageHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.MalformedJsonException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base of the screens that call the API. A screen names each call by an int key: getCall(key)
 * builds it, initApiCall(key) sends it, and the answer comes back on the main thread as
 * doOnApiCallSuccess(key, response) or a failure, then doOnApiCallFinish(key). Before sending, a
 * screen may set per key: a progress dialog text, fields the answer must carry, whether a failure
 * is shown to the user, whether a failure offers to reload, and whether the answer may be handled
 * while the screen is in the background. These settings stay for the key until set again.
 * Keys 88 and 89 belong to wishlist/WishlistHelper, which sends them through the host screen.
 */
public abstract class ApiSupportedActivity extends BaseActivity {

    private static final String RELOAD_BUTTON_TEXT = "Coba Lagi";

    private final Map<Integer, String> progressDialogs = new HashMap<>();
    private final Set<Integer> progressDialogPreventDismiss = new HashSet<>();
    private final Map<Integer, Set<String>> callRequiredFields = new HashMap<>();
    private final Set<Integer> callNoFailAlert = new HashSet<>();
    private final Set<Integer> callAllowReload = new HashSet<>();
    private final Set<Integer> callAllowOnBackground = new HashSet<>();

    /**
     * Keys of the running calls the loading dialog is shown for; it closes when the last ends.
     */
    private final Set<Integer> progressDialogHolders = new HashSet<>();
    /**
     * True while the success of a call whose dialog may not close yet is handled: a call started
     * then keeps the dialog up in its place.
     */
    private boolean progressDialogPassOn = false;

    /**
     * Answers that came while the screen was in the background, handled in order once it is back.
     */
    private final List<Runnable> heldAnswers = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean paused = false;
    private boolean destroyed = false;

//    ---------------------------------------------------------------------------------------------- Call settings

    /**
     * The loading dialog shown with this text while the key's call runs; null for none.
     */
    protected void setProgressDialog(int key, String text) {
        if (text == null) {
            progressDialogs.remove(key);
        } else {
            progressDialogs.put(key, text);
        }
    }

    /**
     * True: the key's loading dialog does not close when its call succeeds but stays up for the
     * calls the success starts (e.g. a profile, then its address list), and closes with the last
     * of them. A failure closes it as usual.
     */
    protected void setProgressDialogPreventDismiss(int key, boolean preventDismiss) {
        if (preventDismiss) {
            progressDialogPreventDismiss.add(key);
        } else {
            progressDialogPreventDismiss.remove(key);
        }
    }

    /**
     * The answer of the key's call counts as a success only with this field present and not
     * null; without it the call fails with the answer's "message". A key may have several.
     */
    protected void setCallRequiredField(int key, String field) {
        Set<String> fields = callRequiredFields.get(key);
        if (fields == null) {
            fields = new LinkedHashSet<>();
            callRequiredFields.put(key, fields);
        }
        fields.add(field);
    }

    /**
     * False: a failure of the key's call is not shown to the user by this class. True by default.
     */
    protected void setCallNeedFailAlert(int key, boolean needFailAlert) {
        if (needFailAlert) {
            callNoFailAlert.remove(key);
        } else {
            callNoFailAlert.add(key);
        }
    }

    /**
     * True: the failure message of the key's call offers to send the call again, when a reload
     * can help (AppUtils.showReloadPage: a connection failure or an unreadable answer).
     */
    protected void setCallAllowReload(int key, boolean allowReload) {
        if (allowReload) {
            callAllowReload.add(key);
        } else {
            callAllowReload.remove(key);
        }
    }

    /**
     * True: the key's answer is handled even when it arrives while the screen is in the
     * background. Otherwise such an answer is held until the screen is back, and dropped if the
     * screen is closed first.
     */
    protected void setCallAllowOnBackground(int key, boolean allowOnBackground) {
        if (allowOnBackground) {
            callAllowOnBackground.add(key);
        } else {
            callAllowOnBackground.remove(key);
        }
    }

//    ---------------------------------------------------------------------------------------------- Call lifecycle

    /**
     * The call for the key; a screen overrides it for its keys and leaves the others to super,
     * which has none (null).
     */
    protected Call<JsonObject> getCall(int key) {
        return null;
    }

    /**
     * Builds the key's call with getCall and sends it, with the key's loading dialog if one is
     * set. Nothing is sent, and nothing answers, when getCall gives null.
     */
    public void initApiCall(final int key) {
        Call<JsonObject> call = getCall(key);
        if (call == null) {
            DebugUtils.getInstance().v(getTag(), "initApiCall: no call for " + key);
            return;
        }

        String progressText = progressDialogs.get(key);
        if (progressText != null) {
            showLoading(progressText);
            progressDialogHolders.add(key);
        } else if (progressDialogPassOn) {
            progressDialogHolders.add(key);
        }

        DebugUtils.getInstance().v(getTag(), "initApiCall: " + key);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {
                deliver(key, new Runnable() {
                    @Override
                    public void run() {
                        handleResponse(key, response);
                    }
                });
            }

            @Override
            public void onFailure(Call<JsonObject> call, final Throwable t) {
                deliver(key, new Runnable() {
                    @Override
                    public void run() {
                        handleFailure(key, t);
                    }
                });
            }
        });
    }

    /**
     * Handles an answer on the main thread now, or holds it while the screen is in the
     * background (unless the key may be handled there). A closed screen drops it.
     */
    private void deliver(final int key, final Runnable answer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    DebugUtils.getInstance().v(getTag(), "answer dropped, screen closed: " + key);
                } else if (paused && !callAllowOnBackground.contains(key)) {
                    heldAnswers.add(answer);
                } else {
                    answer.run();
                }
            }
        });
    }

    /**
     * An answer with a JSON body that has every required field and is not refused ("success"
     * 0) is a success. An answer with a body that is refused or lacks one fails with that body;
     * any other answer (an HTTP error) fails with a message.
     */
    private void handleResponse(int key, Response<JsonObject> response) {
        JsonObject body = response.isSuccessful() ? response.body() : null;

        if (body != null && !isRefused(body) && hasRequiredFields(key, body)) {
            boolean passOn = progressDialogPreventDismiss.contains(key) && progressDialogHolders.contains(key);
            if (!passOn) {
                endProgressDialog(key);
            }
            progressDialogPassOn = passOn;
            doOnApiCallSuccess(key, response);
            progressDialogPassOn = false;
            endProgressDialog(key);
        } else if (body != null) {
            endProgressDialog(key);
            doOnApiCallFail(key, response);
        } else {
            endProgressDialog(key);
            doOnApiCallFail(key);
            doOnApiCallFail(key, getErrorMessage(response));
        }

        doOnApiCallFinish(key);
    }

    /**
     * No answer: an answer that could not be read as JSON gets the format message, anything else
     * (no connection, a timeout) the connection message.
     */
    private void handleFailure(int key, Throwable t) {
        DebugUtils.getInstance().e(getTag(), "call " + key + " failed: " + t);
        endProgressDialog(key);
        doOnApiCallFail(key);
        if (t instanceof JsonParseException || t instanceof MalformedJsonException) {
            doOnApiCallFail(key, getString(R.string.connection_error_message_json_falseformat));
        } else {
            doOnApiCallFail(key, getString(R.string.connection_error_message_timeout));
        }
        doOnApiCallFinish(key);
    }

    private boolean isRefused(JsonObject body) {
        return DataUtils.getInstance().isValid(body, "success") && body.get("success").isJsonPrimitive()
                && (body.get("success").getAsString().equals("0") || body.get("success").getAsString().equals("false"));
    }

    private boolean hasRequiredFields(int key, JsonObject body) {
        Set<String> fields = callRequiredFields.get(key);
        if (fields != null) {
            for (String field : fields) {
                if (!DataUtils.getInstance().isValid(body, field)) {
                    DebugUtils.getInstance().v(getTag(), "call " + key + ": answer lacks " + field);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The "message" of a JSON error answer, or the format message.
     */
    private String getErrorMessage(Response<JsonObject> response) {
        try {
            if (response.errorBody() != null) {
                JsonElement error = new JsonParser().parse(response.errorBody().string());
                if (error.isJsonObject()) {
                    return getFailMessage(error.getAsJsonObject());
                }
            }
        } catch (Exception e) {
            DebugUtils.getInstance().v(getTag(), "error answer not readable: " + e.getMessage());
        }
        return getString(R.string.connection_error_message_json_falseformat);
    }

    /**
     * The answer's "message" when it is a text, otherwise the format message.
     */
    private String getFailMessage(JsonObject body) {
        if (DataUtils.getInstance().isValidString(body, "message")) {
            return body.get("message").getAsString();
        }
        return getString(R.string.connection_error_message_json_falseformat);
    }

    private void endProgressDialog(int key) {
        if (progressDialogHolders.remove(key) && progressDialogHolders.isEmpty()) {
            dismissLoading();
        }
    }

//    ---------------------------------------------------------------------------------------------- Callbacks

    /**
     * The key's answer had every required field. Screens override it for their keys and pass
     * the others to super.
     */
    protected void doOnApiCallSuccess(int key, Response<JsonObject> response) {
        DebugUtils.getInstance().v(getTag(), "doOnApiCallSuccess: no handler for " + key);
    }

    /**
     * The part of a failure that needs no message: the key's loading dialog closes, so that the
     * failure shown next is not under it. Every failure runs it first; a screen that builds its
     * own message from the answer calls it before passing the message on.
     */
    protected void doOnApiCallFail(int key) {
        endProgressDialog(key);
        DebugUtils.getInstance().v(getTag(), "doOnApiCallFail: " + key);
    }

    /**
     * The key's answer lacked a required field; its "message" (when a text) is passed on, else
     * the format message.
     */
    protected void doOnApiCallFail(int key, Response<JsonObject> response) {
        doOnApiCallFail(key);
        doOnApiCallFail(key, getFailMessage(response.body()));
    }

    /**
     * Shows the failure message to the user, unless the key's alert is off or the screen is
     * closing. With reload allowed and a failure a reload can help, the message offers to send
     * the call again.
     */
    protected void doOnApiCallFail(final int key, String message) {
        DebugUtils.getInstance().v(getTag(), "doOnApiCallFail: " + key + " " + message);
        if (callNoFailAlert.contains(key) || isFinishing()) return;

        MessageHelper messageHelper = new MessageHelper(this).setMessage(message);
        if (callAllowReload.contains(key) && AppUtils.getInstance().showReloadPage(this, message)) {
            messageHelper.setOkButton(RELOAD_BUTTON_TEXT, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    initApiCall(key);
                }
            }).setCancelButton(getString(R.string.cancel));
        }
        messageHelper.show();
    }

    /**
     * Runs last for every answer of the key, success or failure.
     */
    protected void doOnApiCallFinish(int key) {
        DebugUtils.getInstance().v(getTag(), "doOnApiCallFinish: " + key);
    }

    /**
     * AppUtils.initApp calls it on the screen started last once the start-up data (config,
     * payment and shipping methods, version) is stored.
     */
    public void onApiCallInitDone() {
        DebugUtils.getInstance().v(getTag(), "onApiCallInitDone");
    }

//    ---------------------------------------------------------------------------------------------- Screen state

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Handled after the whole of onResume, including the screen's own part.
        handler.post(new Runnable() {
            @Override
            public void run() {
                while (!paused && !destroyed && !heldAnswers.isEmpty()) {
                    heldAnswers.remove(0).run();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        heldAnswers.clear();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
