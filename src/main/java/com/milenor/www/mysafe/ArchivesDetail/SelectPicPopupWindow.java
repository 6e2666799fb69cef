/*
 * Bottom popup with three choices: take photo, pick from album, and cancel. The caller's listener
 * handles the first two, and cancel dismisses the popup itself. The popup spans the screen width,
 * takes focus and sits on a translucent black background. Lifting a finger anywhere above the
 * inner pop_layout panel also dismisses it, and the caller chooses where it appears through
 * showAtLocation.
 */
package com.milenor.www.mysafe.ArchivesDetail;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.milenor.www.mysafe.R;

/**
 * 底端按钮按下处理的Popwindow代码类，显示拍照、从相册选择或者取消几个按钮
 */
public class SelectPicPopupWindow extends PopupWindow {
    /**
     * Found in popmenu_select_pic by the ids linearPhoto, linearCamera and linearCancel; the
     * caller's listener checks the first two ids to tell them apart.
     */
    private LinearLayout btn_pick_photo, btn_take_photo, btn_cancel;
    private View mMenuView;

    public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.popmenu_select_pic, null);
        btn_take_photo = (LinearLayout) mMenuView.findViewById(R.id.linearCamera);
        btn_pick_photo = (LinearLayout) mMenuView.findViewById(R.id.linearPhoto);
        btn_cancel = (LinearLayout) mMenuView.findViewById(R.id.linearCancel);

        // 取消按钮点击以后自动关闭popwindow窗口，其他按钮的点击事件由调用者传入
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // 设置SelectPicPopWindow中各个按键的监听事件
        btn_pick_photo.setOnClickListener(itemsOnClick);
        btn_take_photo.setOnClickListener(itemsOnClick);

        // 设置SelectPicPopupWindow的View
        this.setContentView(mMenuView);
        // 设置SelectPicPopupWindow弹出窗体的宽
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        // 设置SelectPicPopupWindow弹出窗体的高
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // 设置SelectPicPopupWindow弹出窗体可点击
        this.setFocusable(true);

        // 设置SelectPicPopupWindow弹出窗体的背景为半透明黑色
        this.setBackgroundDrawable(new ColorDrawable(0xB0000000));
        //触碰弹出窗口外的背景，弹出窗口消失
        mMenuView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //获得包含弹窗的控件位置
                int height = mMenuView.findViewById(R.id.pop_layout).getTop();
                // The touch y is compared with pop_layout's top, so only a release above that
                // line, in the dimmed area, dismisses the popup.
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {   //触碰点在弹窗控件外，则消失弹窗
                        dismiss();
                    }
                }
                // Returning true consumes every touch that reaches the root view, including taps
                // on parts of the panel that no button takes.
                return true;
            }
        });

    }

}
