/*
 * Shows an about page whose body text comes from one API call, with three contact labels that copy
 * their text to the clipboard on tap and a button that starts a chat through ChatUtils. onCreate
 * wires the views and starts the call under INDICATOR_CALL_INIT. getCall maps that indicator to
 * getTentangKami. doOnApiCallSuccess trims the returned text, renders it as HTML and swaps the
 * default layout for the scrolling content layout. Other indicators fall through to the superclass
 * in both overrides.
 */
package com.dev.obat24.home.pengaturan;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.chat.ChatUtils;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.google.gson.JsonObject;

import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Response;

public class TentangActivity extends ApiSupportedActivity {
    /**
     * The indicator that ties this request to getCall and doOnApiCallSuccess.
     */
    public static final int INDICATOR_CALL_INIT = 1;
    /**
     * Stays visible until a non-empty text arrives; it is hidden only then.
     */
    RelativeLayout defaultLayout;
    ScrollView mainLayout;
    TextView mainText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tentang_activity);

        DebugUtils.getInstance().v("onCreate: TentangActivity");

        defaultLayout = (RelativeLayout) findViewById(R.id.tentang_activity_layout_default);
        mainLayout = (ScrollView) findViewById(R.id.tentang_activity_layout_main);
        mainText = (TextView) findViewById(R.id.tentang_activity_text_main);

        // These are final because each click listener reads its own label's text.
        final TextView blackberry = (TextView) findViewById(R.id.tentang_activity_blackberry_text);
        final TextView whatsapp = (TextView) findViewById(R.id.tentang_activity_whatsapp_text);
        final TextView line = (TextView) findViewById(R.id.tentang_activity_line_text);

        initToolbar((Toolbar) findViewById(R.id.tentang_activity_toolbar), getString(R.string.tentang_title));

        blackberry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                // Spaces are removed before copying, so a label shown as "12 34" is copied as
                // "1234". The whatsapp label is treated the same way; the line label is not.
                clipboard.setPrimaryClip(ClipData.newPlainText("ExamplePharma BBM PIN", blackberry.getText().toString().replace(" ", "")));
                Snackbar.make(blackberry, getString(R.string.bbm_copied), Snackbar.LENGTH_SHORT).show();
            }
        });

        whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("ExamplePharma BBM PIN", whatsapp.getText().toString().replace(" ", "")));
                Snackbar.make(whatsapp, getString(R.string.whatsapp_copied), Snackbar.LENGTH_SHORT).show();
            }
        });

        line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                // Copied exactly as displayed, with spaces kept.
                clipboard.setPrimaryClip(ClipData.newPlainText("ExamplePharma BBM PIN", line.getText()));
                Snackbar.make(line, getString(R.string.line_copied), Snackbar.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.tentang_activity_chat_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatUtils.getInstance().initChat(act());
            }
        });

        // Load Content
        setCallRequiredField(INDICATOR_CALL_INIT, "data");
        // The call starts only after "data" is registered for this indicator; the success handler
        // reads that member as an object.
        initApiCall(INDICATOR_CALL_INIT);
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if (indicator == INDICATOR_CALL_INIT) {
            return getApiService().getTentangKami();
        } else {
            return super.getCall(indicator);
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_INIT) {
            // When "text" is absent or empty, nothing on screen changes and the default layout
            // stays visible.
            if (response.body().get("data").getAsJsonObject().has("text") &&
                    !response.body().get("data").getAsJsonObject().get("text").getAsString().isEmpty()
                    ) {
                String rawText = response.body().get("data").getAsJsonObject().get("text").getAsString();
                // Pattern.quote makes the marker sentence match literally rather than as a regex.
                String[] rawArray = rawText.split(Pattern.quote("Untuk Informasi Lebih Lanjut hubungi Customer Service Kami :"));

                // Exactly two parts means the marker appears once with text after it: the tail is
                // dropped and the marker is kept, so "Intro MARKER contacts" becomes "Intro
                // MARKER". With no marker, or with the marker more than once, the whole text is
                // used. A marker at the very end also gives one part, because split drops trailing
                // empty strings.
                String text = (rawArray.length == 2) ? rawArray[0] + "Untuk Informasi Lebih Lanjut hubungi Customer Service Kami :" : rawText;

                // The text goes through filterUtf8 first and then fromHtml, whose result is used
                // as a plain String.
                String htmlText = AppUtils.getInstance().fromHtml(AppUtils.getInstance().filterUtf8(text));

                mainText.setText(htmlText);

                defaultLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
            }
        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }
}
