/*
 * Static helpers that put HTML or clickable-span text into a TextView, setting LinkMovementMethod
 * so that links and spans react to taps.
 */
package app.di;

import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public class TextViewUtils {

    public static void setHtmlText(TextView textView, String text) {
        // From API 24 the flags overload with compact mode is used; older versions fall back to
        // the single-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html
                    .fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
        } else {
            textView.setText(Html.fromHtml(text));
        }
        textView.setClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static SpannableString addClickableSpan(SpannableString spannableString, String text, String spannableStart, Runnable onClickHandler) {
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                onClickHandler.run();
            }
        };
        // Only the first occurrence of spannableStart is marked; for example, text "Tap here" with
        // spannableStart "here" gives a span over 4 to 8.
        int spanStart = text.indexOf(spannableStart);
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the span out of the clickable
        // range.
        spannableString.setSpan(clickableSpan, spanStart, spanStart + spannableStart.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public static SpannableString createClickableText(String text, String spannableStart, Runnable onClickHandler) {
        SpannableString spannableString = new SpannableString(text);
        // The returned value can be ignored because addClickableSpan sets the span on this same
        // SpannableString.
        addClickableSpan(spannableString, text, spannableStart, onClickHandler);
        return spannableString;
    }

    public static void setClickableText(TextView textView, SpannableString spannableString) {
        // Without this movement method, taps on a ClickableSpan would not reach its onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString);
    }
}
