/*
 * Binds the activity's password list to rows that show only each entry's question. A tap on a row
 * sends its type, password, question and answer to ShowPasswordActivity. The launch goes through
 * startActivityForResult on the parent's context, cast to AppCompatActivity, so the result reaches
 * GetPasswordActivity.onActivityResult with the refresh request code.
 */
package com.milenor.www.mysafe.options;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class GetPasswordAdapter extends RecyclerView.Adapter<GetPasswordAdapter.GetPasswordViewHolder> {

    /**
     * The constructor replaces this empty list with the caller's list, so both share one object.
     */
    private List<UserPasswdStruct> userPasswdList = new ArrayList<UserPasswdStruct>();

    // 调用的句柄
    private Context context;

    // 传入的菜单项
    private View view;

    public GetPasswordAdapter(List<UserPasswdStruct> questionList) {

        userPasswdList = questionList;
    }

    @Override
    public GetPasswordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // 先存储context，以后使用
        context =  parent.getContext();

        // 获取View
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_get_password, parent, false);
        // The click listener is attached once per holder. The position is read at click time
        // through getAdapterPosition, so a recycled holder opens the entry it currently shows.
        final GetPasswordViewHolder getPasswordViewHolder = new GetPasswordViewHolder(view);

        // 菜单栏处理部分
        LinearLayout lineItemPasswd = (LinearLayout)view.findViewById(R.id.lineItemPasswd);
        lineItemPasswd.setOnClickListener((new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // 启动界面，等待返回数据
                final int position = getPasswordViewHolder.getAdapterPosition();

                // The context is the RecyclerView's context, and the cast below relies on it being
                // an AppCompatActivity.
                Intent intentToShow = new Intent(context, ShowPasswordActivity.class);

                // 显示跳转到另外一个界面
                intentToShow.putExtra("passwdType", userPasswdList.get(position).getPasstype());
                intentToShow.putExtra("passwd", userPasswdList.get(position).getPasswd());

                // 查看问题，标准回答
                intentToShow.putExtra("passwdQuestion", userPasswdList.get(position).getQuestion());
                intentToShow.putExtra("passwdAnswer", userPasswdList.get(position).getAnswer());

                ((AppCompatActivity)context).startActivityForResult(intentToShow, MyApplication.REQUESTCODE_FROM_ACTIVITY_NEED_REFRESH);

            }
        }));

        return getPasswordViewHolder;
    }

    @Override
    public void onBindViewHolder(GetPasswordViewHolder holder, int position) {

        // Only the question is shown; the password and answer stay in the list until a row is
        // tapped.
        UserPasswdStruct bean = userPasswdList.get(position);
        holder.textQuestion.setText(bean.getQuestion());

    }

    @Override
    public int getItemCount() {

        // The count comes from the shared list, so the activity's clear and addAll calls show up
        // here after a notify.
        return userPasswdList.size();
    }

    static class GetPasswordViewHolder extends RecyclerView.ViewHolder {

        TextView textQuestion;

        /**
         * The holder looks up the question TextView once, so each bind only sets its text.
         */
        public GetPasswordViewHolder(View view) {
            super(view);

            this.textQuestion = (TextView)view.findViewById(R.id.textQuestion);
        }
    }
}
