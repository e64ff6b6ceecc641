/*
 * Modal agreement dialog whose text contains clickable links to the user agreement and the privacy
 * policy. onCreate inflates the layout, then initView finds the two bracketed titles in one string
 * resource and colours, underlines and links them. It also wires the agree and disagree buttons.
 * Link taps call LoadingActivity.openYinSi with the matching code, and button taps go to the
 * listener set by setOnBtnClickListener. Back and outside touches are disabled, so one of the two
 * buttons must be used.
 */
package org.cocos2dx.javascript;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.obveto.csty.R;

public class ShowAgrementDialog extends AlertDialog {

    private Context context;
    private TextView agreeTv;
    private TextView agreeTv1;

    /**
     * These are static, so all instances share the offsets, and each initView recomputes them.
     */
    private static int START_AG = 0, END_AG = 0;
    private static int START_SECRET = 0, END_SECRET = 0;

    private OnBtnClickListener listener;

    /**
     * The two text codes are also the ids openYinSi tests: 1 opens the user agreement, and any
     * other value opens the privacy policy.
     */
    public static final int ARGEE_TEXT_CLICK = 0X00001;
    public static final int SECRET_TEXT_CLICK = 0X00002;
    public static final int ARGEE_BTN_CLICK = 0X00003;
    public static final int NOT_ARGEE_BTN_CLICK = 0X00004;

    public ShowAgrementDialog(Context context) {
        super(context);
        this.context = context;
    }

    private void initView() {
        agreeTv = findViewById(R.id.userArgTv);

        String s = context.getResources().getString(R.string.user_arg_content);
        String linkText = context.getResources().getString(R.string.user_arg_content1);

        START_AG = linkText.indexOf("《用户协议》");
        // For example, if the title starts at index 10, END_AG is 16, because the bracketed title
        // is six characters long.
        END_AG = START_AG + "《用户协议》".length();
        START_SECRET = linkText.indexOf("《隐私政策》");
        END_SECRET = START_SECRET + "《隐私政策》".length();

        SpannableString spannableString = new SpannableString(s);
        SpannableString spannableString1 = new SpannableString(linkText);
        ForegroundColorSpan argeeSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.btntextcolor_blue));
        ForegroundColorSpan secretSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.btntextcolor_blue));
        UnderlineSpan underlineSpan1 = new UnderlineSpan();//下划线
        UnderlineSpan underlineSpan2 = new UnderlineSpan();//下划线

        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                LoadingActivity.openYinSi(ARGEE_TEXT_CLICK);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Not calling super skips ClickableSpan's default link colour and underline, so
                // only the inset UnderlineSpan draws a line.
                ds.setColor(context.getResources().getColor(R.color.btntextcolor_blue));
                ds.clearShadowLayer();
            }
        };
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                LoadingActivity.openYinSi(SECRET_TEXT_CLICK);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(context.getResources().getColor(R.color.btntextcolor_blue));
                ds.clearShadowLayer();
            }
        };

        // The lambda reads listener at click time. It can therefore be set after show, as
        // LoadingActivity does, but it must be set before a button is tapped.
        findViewById(R.id.agreeBtn).setOnClickListener(v -> listener.onClick(ARGEE_BTN_CLICK));
        findViewById(R.id.notAgreeBtn).setOnClickListener(v -> listener.onClick(NOT_ARGEE_BTN_CLICK));

        spannableString1.setSpan(argeeSpan, START_AG, END_AG, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // The underline is inset by one character on each side so the 《 and 》 brackets stay plain.
        // With 10 to 16 it spans 11 to 15, the four inner characters.
        spannableString1.setSpan(underlineSpan1, START_AG + 1, END_AG - 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString1.setSpan(clickableSpan1, START_AG, END_AG, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        spannableString1.setSpan(secretSpan, START_SECRET, END_SECRET, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString1.setSpan(underlineSpan2, START_SECRET + 1, END_SECRET - 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString1.setSpan(clickableSpan2, START_SECRET, END_SECRET, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // LinkMovementMethod is what lets the ClickableSpans respond to taps.
        agreeTv.setMovementMethod(LinkMovementMethod.getInstance());
        agreeTv.setHighlightColor(context.getResources().getColor(R.color.huise));
        agreeTv.setText(spannableString1);

        setCanceledOnTouchOutside(false);
        setCancelable(false);

        agreeTv1 = findViewById(R.id.userArgTv1);
        agreeTv1.setHighlightColor(context.getResources().getColor(android.R.color.transparent));
        // The first string gets no spans, so this view shows plain text.
        agreeTv1.setText(spannableString);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_show_user_agreement);
        initView();
    }

    public void setOnBtnClickListener(OnBtnClickListener l) {
        listener = l;
    }

    public interface OnBtnClickListener{

        void onClick(int type);
    }
}
