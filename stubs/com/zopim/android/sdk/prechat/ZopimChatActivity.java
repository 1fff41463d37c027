/*
 * Stand-in for the live-chat SDK's chat screen com.zopim.android.sdk.prechat.ZopimChatActivity.
 * There is no chat service: the screen opens, shows the visitor info given to
 * ZopimChat.setVisitorInfo and says that chat is not available. Its views are built in code.
 */
package com.zopim.android.sdk.prechat;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;

public class ZopimChatActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        VisitorInfo visitorInfo = ZopimChat.getVisitorInfo();
        if (visitorInfo != null) {
            addLine(layout, "Nama: " + text(visitorInfo.getName()));
            addLine(layout, "Email: " + text(visitorInfo.getEmail()));
            addLine(layout, "Telepon: " + text(visitorInfo.getPhoneNumber()));
        }
        addLine(layout, "Layanan chat tidak tersedia.");
        setContentView(layout);
    }

    private void addLine(LinearLayout layout, String line) {
        TextView textView = new TextView(this);
        textView.setText(line);
        layout.addView(textView);
    }

    private static String text(String value) {
        return value != null ? value : "-";
    }
}
