/*
 * Builds a centred dialog from one layout, 72% as wide as the shorter screen side, with an
 * optional title, content view and two buttons set through chained setters. build() must run
 * first, because it inflates the views and creates the Dialog that every setter and show() use.
 * Each button dismisses the dialog before calling any listener the caller supplied.
 */
package s5helper;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvora.healthapp.R;

/**
 * 全局统一样式的弹窗
 */
public class SimpleDialog {

    /**
     * Read once in the constructor and used by build for sizing.
     */
    private final Display display;

    Context context;
    Dialog dialog;

    public SimpleDialog(Context context) {
        this.context = context;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
    }

    //dialog msg
    private ScrollView scrollContent;
    private LinearLayout contentLayout;
    private TextView tvTitle;
    private TextView tvNo;
    private TextView tvYes;
    private LinearLayout llLayoutBtn;

    /**
     * Sets default listeners on both buttons that only dismiss; setNegativeButton and
     * setPositiveButton replace them.
     */
    public SimpleDialog build() {

        View modelView = LayoutInflater.from(context).inflate(R.layout.view_simpledialog, null);

        scrollContent = modelView.findViewById(R.id.sl_dialog_content);
        contentLayout = modelView.findViewById(R.id.ll_dialog_content);
        tvTitle = modelView.findViewById(R.id.tv_title);
        tvNo = modelView.findViewById(R.id.tv_no);
        tvYes = modelView.findViewById(R.id.tv_yes);
        llLayoutBtn = modelView.findViewById(R.id.ll_layout_btn);

        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        //创建dialog
        dialog = new Dialog(context, R.style.SimpleDialogStyle);
        dialog.setContentView(modelView);

        //配置参数
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        // A transparent window background leaves only the layout's own background visible.
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        //screenSize
        int height = display.getHeight();
        int width = display.getWidth();
        // For example, on a 1080 x 2340 display small is 1080 and the dialog is 777 px wide, the
        // same in either orientation.
        int small = (width <= height ? width : height);
        //widthScale
        lp.width = (int) (small * 0.72); // 宽度
        dialogWindow.setAttributes(lp);

        return this;
    }

    /**
     * One flag controls both back-key cancel and cancel on an outside touch.
     */
    public SimpleDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    /**
     * A null view is ignored. Repeated calls stack views in contentLayout in call order.
     */
    public SimpleDialog setContent(View view) {
        if (view != null) {
            scrollContent.setVisibility(View.VISIBLE);
            contentLayout.addView(view);
        }
        return this;
    }

    /**
     * When StringUtils.isEmpty reports the text empty, the button is left as laid out. A color of
     * -1 keeps the layout's text color.
     */
    public SimpleDialog setNegativeButton(String text, int color, final View.OnClickListener clickListener) {
        if (!StringUtils.isEmpty(text)) {
            llLayoutBtn.setVisibility(View.VISIBLE);
            tvNo.setVisibility(View.VISIBLE);
            tvNo.setText(text);
            if (color != -1) tvNo.setTextColor(color);
            tvNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (clickListener != null) clickListener.onClick(view);
                }
            });
        }
        return this;
    }

    /**
     * Same rules as setNegativeButton, applied to the yes button.
     */
    public SimpleDialog setPositiveButton(String text, int color, final View.OnClickListener clickListener) {
        if (!StringUtils.isEmpty(text)) {
            llLayoutBtn.setVisibility(View.VISIBLE);
            tvYes.setVisibility(View.VISIBLE);
            tvYes.setText(text);
            if (color != -1) tvYes.setTextColor(color);
            tvYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (clickListener != null) clickListener.onClick(view);
                }
            });
        }
        return this;
    }

    /**
     * Empty text leaves the title as laid out.
     */
    public SimpleDialog setTitle(String text) {
        if (!StringUtils.isEmpty(text)) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(text);
        }
        return this;
    }

    /**
     * Needs build to have created the dialog; a call while it is already showing is ignored.
     */
    public void show() {

        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }

    }

}
