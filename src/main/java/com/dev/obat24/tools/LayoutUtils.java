/*
 * Null-tolerant helpers for views: visibility switching, plain and HTML text, backgrounds and
 * images, bounds in a parent's coordinates, screen height and keyboard hiding, plus a method that
 * AES/CBC-encrypts a string into lowercase hex. Callers reach everything through the lazily
 * created shared instance from getInstance. Several methods also call each other through that
 * instance, so visibility and text changes share one set of null and type checks.
 */
package com.dev.obat24.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.obat24.bingkisan.BingkisanUtil;
import com.dev.obat24.chat.ChatUtils;
import com.google.gson.JsonObject;

import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LayoutUtils {
    /**
     * Created on the first getInstance call and reused afterward.
     */
    private static LayoutUtils layoutUtils;
    /**
     * Lookup table that maps a 4-bit value from 0 to 15 to its lowercase hex digit; doMagic uses
     * it.
     */
    static char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    @SuppressWarnings("WeakerAccess")
    public LayoutUtils() {
    }

    /**
     * Applies only VISIBLE, GONE or INVISIBLE; any other int and a null view are ignored.
     */
    public void setVisibility(View view, int visibility) {
        if (view == null) {
            //do nothing
        } else if (visibility == View.VISIBLE ||
                visibility == View.GONE ||
                visibility == View.INVISIBLE) {
            view.setVisibility(visibility);
        } else {
            //do nothing
        }
    }

    public void setVisibility(View view, boolean value) {
        if (view == null) {
            //do nothing
        } else {
            // false maps to GONE, not INVISIBLE, so the view also gives up its layout space.
            view.setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Each element goes through the null-checking boolean overload, so null entries are skipped,
     * but the list itself must not be null.
     */
    public void setVisibility(List<View> views, boolean value) {
        for (View view : views) {
            setVisibility(view, value);
        }
    }

    /**
     * When DataUtils accepts the path, the string at that key of json becomes the view's text and
     * the view is shown; otherwise the view is hidden and keeps its old text.
     */
    public void setVisibleIfValidString(View view, JsonObject json, String path) {
        if (DataUtils.getInstance().isValidString(json, path)) {
            getInstance().setText(view, json.get(path).getAsString());
            getInstance().setVisibility(view, true);
        } else {
            getInstance().setVisibility(view, false);
        }
    }

    /**
     * Only swaps GONE and VISIBLE; an INVISIBLE view stays as it is.
     */
    public void toggleVisibility(View view) {
        if (view == null) {
            return;
        } else if (view.getVisibility() == View.GONE) {
            setVisibility(view, View.VISIBLE);
        } else if (view.getVisibility() == View.VISIBLE) {
            setVisibility(view, View.GONE);
        } else {
            //do nothing - visibility == View.INVISIBLE
        }
    }

    public void setBackgroundDrawable(Context context, View view, int id) {
        Drawable drawable = ContextCompat.getDrawable(context, id);
        // setBackground exists from API 16 (Jelly Bean); older versions need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    public void setText(View view, CharSequence text) {
        if (view == null) {
            return;
        } else if (view instanceof TextView) {
            ((TextView) view).setText(text);
        } else {
            //do nothing
        }
    }

    /**
     * Null views and views that are not TextViews are ignored.
     */
    public void setHtmlText(View view, String html) {
        if (view == null) {
            return;
        } else if (view instanceof TextView) {
            Spanned text;

            // The two-argument fromHtml with compact mode exists from API 24; earlier versions use
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
            } else {
                text = Html.fromHtml(html);
            }

            // strip trailing whitespace
            int end = text.length();
            // Html.fromHtml often ends with newlines from block elements, and this loop walks end
            // back past trailing whitespace. For "Hi\n\n" (length 4), end stops at 1, so
            // subSequence(0, 2) gives "Hi". All-whitespace text leaves end at -1 and gives an
            // empty result.
            while (--end >= 0 && Character.isWhitespace(text.charAt(end))) {
            }

            ((TextView) view).setText(text.subSequence(0, end + 1));
        } else {
            //do nothing
        }
    }

    public void setImage(Context context, ImageView view, int id) {
        view.setImageDrawable(ContextCompat.getDrawable(context, id));
    }

    /**
     * view must be a descendant of parent; offsetDescendantRectToMyCoords throws
     * IllegalArgumentException otherwise.
     */
    public Rect getViewBound(ViewGroup parent, View view) {
        Rect rect = new Rect();
        // getDrawingRect gives the view's visible area in its own coordinates, including its
        // scroll offset; the next call shifts that area into parent's coordinates.
        view.getDrawingRect(rect);
        parent.offsetDescendantRectToMyCoords(view, rect);
        return rect;
    }

    // AES/CBC encryption with zero padding, returned as lowercase hex
    public String doMagic(String word) {
        // Null or empty input returns null before any cipher work.
        if (word == null || word.length() == 0) {
            return null;
        } else {
            // The key text is the reversed ChatUtils string followed by "KEY_PART", and the IV
            // text depends on BingkisanUtil's active string. Their byte lengths must suit AES (a
            // 16-, 24- or 32-byte key and a 16-byte IV); otherwise init throws and the method
            // returns null.
            StringBuilder builder = new StringBuilder(ChatUtils.getInstance().getHonorableMentions());
            String key = builder.reverse().toString();
            String MAGIC_WORD = "IV_PART_" + BingkisanUtil.getInstance().getIsActiveString();
            String SECRET_KEY = "KEY_PART";
            IvParameterSpec iv = new IvParameterSpec(MAGIC_WORD.getBytes());
            SecretKeySpec skeySpec = new SecretKeySpec((key + SECRET_KEY).getBytes(), "AES");
            Cipher cipher;

            try {
                // NoPadding means the cipher adds no padding, so the input length is padded by
                // hand below.
                cipher = Cipher.getInstance("AES/CBC/NoPadding");
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                cipher = null;
                DebugUtils.getInstance().e("c creation failed: " + e.getMessage());
            }

            if (cipher == null) {
                return null;
            } else {
                int blocksize = 16;
                // Always adds between 1 and 16 NUL chars to reach a multiple of 16. For example,
                // "abc" (3 chars) gets 13, while a 16-char word gets a full extra block of 16.
                int padlen = blocksize - word.length() % blocksize;
                for (int i = 0; i < padlen; i++) {
                    word += '\0';
                }
                byte[] encrypted = null;

                try {
                    cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
                    // Any exception from init or doFinal is logged and leaves encrypted null, so
                    // the method returns null.
                    encrypted = cipher.doFinal(word.getBytes());
                } catch (Exception e) {
                    DebugUtils.getInstance().e("doMagic failed: " + e.getMessage());
                }

                if (encrypted == null) {
                    return null;
                } else {
                    // Each byte becomes two hex digits, high nibble first: 0xA7 gives "a7". So 16
                    // encrypted bytes yield 32 characters.
                    char[] chars = new char[2 * encrypted.length];
                    for (int i = 0; i < encrypted.length; ++i) {
                        chars[2 * i] = HEX_CHARS[(encrypted[i] & 0xF0) >>> 4];
                        chars[2 * i + 1] = HEX_CHARS[encrypted[i] & 0x0F];
                    }
                    return new String(chars);
                }
            }
        }
    }

    /**
     * Returns null when no WindowManager service is available; otherwise returns the default
     * display's heightPixels.
     */
    public Integer getScreenHeight(Context context) {
        Integer height;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            height = null;
        } else {
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics size = new DisplayMetrics();
            display.getMetrics(size);
            height = size.heightPixels;
        }

        return height;
    }

    /**
     * Uses the activity's focused view; when nothing has focus, nothing happens.
     */
    public void hideKeyboard(Activity activity) {
        hideKeyboard(activity, activity.getCurrentFocus());
    }

    public void hideKeyboard(Activity activity, View view) {
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager)
                    activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

            if (inputManager != null) {
                // The view's window token tells the input method manager which window's soft
                // keyboard to hide.
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Lazy singleton: the instance is created on the first call.
     */
    public static LayoutUtils getInstance() {
        if (layoutUtils == null) {
            layoutUtils = new LayoutUtils();
        }

        return layoutUtils;
    }
}
