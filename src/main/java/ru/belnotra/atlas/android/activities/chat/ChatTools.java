/*
 * Static helpers that build styled chat text and contact images. Message lines and roster entries
 * are assembled in SpannableStringBuilder objects with bold, italic, colour and relative-size
 * spans. Avatars are decoded from raw image bytes. The class keeps no state except one shared bold
 * span.
 */
package ru.belnotra.atlas.android.activities.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.util.Utilites;

public class ChatTools {

    final static String TAG = "ChatTools";
    /**
     * A single StyleSpan instance is reused by formatMessage and formatRoster on separate
     * builders.
     */
    final static StyleSpan STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    /**
     * Returns 0 when the profile field is empty or null, and also when getIdentifier finds no
     * drawable of that name. The field value is cast to String, so a value of another type throws.
     */
    public static int getDrawableResId(Context context, ProfileManager.Profile profile, String fieldId) {
        String pictureNormalId = (String)profile.fields.get(fieldId);
        if(Utilites.isEmptyOrNull(pictureNormalId) == false) {
            return context.getResources().getIdentifier(pictureNormalId, "drawable", context.getPackageName());
        }

        return 0;
    }

    public static CharSequence formatMessage(Context ctx, String contact, String body, Date date, boolean scrolling) {
        // "\r\n" is replaced before lone '\r'. If the order were reversed, each CRLF would become
        // two newlines. Example: "a\r\nb\rc" becomes "a\nb\nc".
        if (body.indexOf('\r') != -1) {
            body = body.replace("\r\n", "\n").replace('\r', '\n');
        }
        SpannableStringBuilder buf = new SpannableStringBuilder(contact);

        buf.append(": ");

        if (scrolling) {
            buf.append(body);
        }
        else {
            // With SPAN_MARK_MARK the span end stays put when text is appended at it, so only
            // "contact: " is bold. Example: contact "Ann", body "hi" gives bold over 0..5 of "Ann:
            // hi".
            buf.setSpan(STYLE_BOLD, 0, buf.length(), Spanned.SPAN_MARK_MARK);
            buf.append(body);
            // The span is exclusive at its end, so the timestamp appended afterwards does not take
            // the primary colour.
            buf.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(android.R.color.primary_text_dark)), 0, buf.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (date != null) {
                appendTimeStamp(ctx, buf, date);
            }
        }

        return buf;
    }

    @SuppressLint("SimpleDateFormat")
    public static void appendTimeStamp(Context ctx, SpannableStringBuilder buf, Date date) {
        // The pattern comes from a string resource, so the timestamp layout is set in resources.
        DateFormat format = new SimpleDateFormat(ctx.getString(R.string.time_stamp));
        String dateStr = format.format(date);
        SpannableString spanText = new SpannableString(dateStr);
        int len = spanText.length();
        spanText.setSpan(new StyleSpan(Typeface.ITALIC), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new RelativeSizeSpan(0.8f), 0, len,  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(android.R.color.secondary_text_dark)), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The timestamp goes on its own line below the message.
        buf.append('\n');
        buf.append(spanText);
    }

    public static CharSequence formatPresenceUpdates(String s, boolean scrolling) {
        CharSequence cs = s;
        // In scrolling mode the plain string is returned unstyled.
        if (!scrolling) {
            SpannableString spanText = new SpannableString(s);
            int len = spanText.length();
            spanText.setSpan(new StyleSpan(Typeface.ITALIC), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.setSpan(new RelativeSizeSpan(0.8f), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            cs = spanText;
        }
        return cs;
    }

    public static CharSequence formatRoster(String user, String status) {
        SpannableStringBuilder buf = new SpannableStringBuilder(user);
        buf.append('\n');
        // Bold covers the user and the newline. The status appended next is left out because the
        // span end does not move.
        buf.setSpan(STYLE_BOLD, 0, buf.length(), Spanned.SPAN_MARK_MARK);

        SpannableString statusSpan = new SpannableString(status);
        int len = statusSpan.length();
        statusSpan.setSpan(new RelativeSizeSpan(0.8f), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        buf.append(statusSpan);
        return buf;
    }

    /**
     * Returns the default contact picture when data is null or BitmapFactory cannot decode it, so
     * the result is never null.
     */
    public static Drawable getCreateAvatar(Context ctx, byte[] data, int density) {
        Drawable icon = null;
        if(data != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // undecodable data falls back to the default picture
            if(bitmap != null) {
                bitmap.setDensity(density);
                icon = new BitmapDrawable(ctx.getResources(), bitmap);
            }
        }

        if(icon == null) {
            icon = (Drawable)ctx.getResources().getDrawable(R.drawable.ic_contact_picture_1);
        }

        return icon;
    }

    /**
     * Unlike getCreateAvatar, this returns null for missing or undecodable data.
     */
    public static Bitmap getCreateBitmap(Context ctx, byte[] data) {
        Bitmap bitmap = null;
        if(data != null) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if(bitmap != null) {
                bitmap.setDensity(240);
            }
        }
        return bitmap;
    }

}
