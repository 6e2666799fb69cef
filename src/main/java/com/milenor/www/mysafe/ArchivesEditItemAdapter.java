/*
 * Shows archive entries from a list of ArchivesStruct as RecyclerView rows, each with an edit
 * button and a delete button. The boolean given to the constructor decides what the edit button
 * does: in recycle mode it restores the archive, otherwise it opens a rename dialog. Every
 * database action opens the archive through the DatabaseUtils singleton with getDb(file,
 * password), runs one operation, then calls clearAll. After any change the list is handed back to
 * MyApplication and the whole list is redrawn. Deletion asks for two confirmations and then
 * removes the archive's database file from disk.
 */
package com.milenor.www.mysafe;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.milenor.www.mysafe.commonUtils.ArchivesStruct;
import com.milenor.www.mysafe.commonUtils.DatabaseUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class ArchivesEditItemAdapter extends RecyclerView.Adapter<ArchivesEditItemAdapter.ArchivesItemEditViewHolder> {

    /**
     * The caller's list itself, not a copy; restores, renames and deletes change it in place
     * before passing it to MyApplication.
     */
    private List<ArchivesStruct> archivesList;
    /**
     * Overwritten by each onCreateViewHolder call, so it holds only the most recently inflated
     * row.
     */
    private View view;
    /**
     * Password passed to getDb whenever an archive is opened for a restore or a rename.
     */
    private String currentPass = "";
    private String newArchiveType = "password";
    /**
     * True when the list is the recycle bin; it sets the edit button's label and action and picks
     * which MyApplication list a delete updates.
     */
    private boolean isRecycle = false;

    /**
     * The list is kept by reference, so later changes made here are visible to the caller.
     */
    public ArchivesEditItemAdapter(List<ArchivesStruct> list, String passwd, boolean flagRecycle) {
        this.archivesList  = list;
        this.currentPass = passwd;
        this.isRecycle = flagRecycle;
    }

    @NonNull
    @Override
    public ArchivesItemEditViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only for layout parameters.
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_archives, parent, false);
        final ArchivesItemEditViewHolder archivesItemViewHolder = new ArchivesItemEditViewHolder(view);

        Button buttonEdit = view.findViewById(R.id.buttonEdit);
        // isRecycle never changes after construction, so the label and colour are set once per
        // created holder rather than on each bind.
        if (isRecycle) {
            buttonEdit.setText("还原");
            buttonEdit.setBackgroundColor(Color.GREEN);
        }
        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not when the holder is created, because
                // RecyclerView reuses holders for different rows.
                final int position = archivesItemViewHolder.getAdapterPosition();
                final ArchivesStruct archivesStruct = archivesList.get(position);

                // Restore order: open the archive with the password, mark it restored in the
                // database, then clearAll to release the singleton before the next archive is
                // opened.
                if (isRecycle) {
                    // 还原文件夹
                    DatabaseUtils.getInstance().getDb(archivesStruct.getArchivesFile(), currentPass);
                    // 还原回收站文件夹功能
                    DatabaseUtils.getInstance().setArchiveRestore();

                    DatabaseUtils.getInstance().clearAll();

                    // 恢复回收站的文件将标志改为 1
                    archivesList.get(position).setNeedSyn(1);

                    // The entry is flagged with needSyn 1 and the list is stored in MyApplication
                    // before the row is removed here.
                    MyApplication.getInstance().setRecycleArchivesList(archivesList);

                    // 删除回收站列表项并刷新列表
                    archivesList.remove(position);
                    // Redraws every row, so the positions of rows after the removed one are
                    // re-read on their next click.
                    notifyDataSetChanged();

                    Toast.makeText(parent.getContext(), "文件夹已经还原", Toast.LENGTH_SHORT).show();

                } else {
                    // 修改文件夹名称项
                    final AlertDialog dialog = new AlertDialog.Builder(parent.getContext()).create();

                    // The rename dialog fills in the current name and selects all of it, so typing
                    // replaces the old name.
                    dialog.setIcon(R.drawable.ic_settings_gray_24dp);

                    dialog.setTitle("修改文件夹名称");

                    // 准备对话框的视图，自定义
                    View customView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_edit_name, null);
                    dialog.setView(customView);

                    final EditText archivesNameEdit = customView.findViewById(R.id.archivesName);
                    archivesNameEdit.setText(archivesList.get(position).getArchivesName());
                    archivesNameEdit.selectAll();

                    // Empty handler: the button only closes the dialog, leaving the name
                    // unchanged.
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Surrounding spaces are trimmed; a field that is blank after trimming
                            // is still saved, as an empty name.
                            String sNewName = archivesNameEdit.getText().toString().trim();
                            // 修改文件夹名称
                            DatabaseUtils.getInstance().getDb(archivesStruct.getArchivesFile(), currentPass);
                            // 调解文件夹名称
                            DatabaseUtils.getInstance().setArchivesName(sNewName);
                            // 将最后修改的文件时间更新到 bean 中
                            archivesList.get(position).setArchivesDate(DatabaseUtils.getInstance().getArchiveLasttime());

                            DatabaseUtils.getInstance().clearAll();

                            // 更新列表中文件夹名称
                            archivesList.get(position).setArchivesName(sNewName);
                            // Only the main archive list is updated here, since renaming happens
                            // only when the adapter is not in recycle mode.
                            MyApplication.getInstance().setArchivesList(archivesList);
                            // 刷新列表框
                            notifyDataSetChanged();

                            Toast.makeText(parent.getContext(), "文件夹名称修改成功", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Set before show() so the soft keyboard appears as soon as the dialog opens.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                    dialog.show();

                }

            }
        });

        Button buttonDelete = view.findViewById(R.id.buttonDelete);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As in the edit handler, the position is resolved when the button is clicked.
                final int position = archivesItemViewHolder.getAdapterPosition();


                final AlertDialog dialog = new AlertDialog.Builder(parent.getContext()).create();

                dialog.setIcon(R.drawable.ic_help_outline_black_24dp);

                dialog.setTitle("删除");
                dialog.setMessage("您确定要删除[" + archivesList.get(position).getArchivesName() + "]的文件夹吗？删除后将再也找不到了！");

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "不删除   ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                // The first dialog's positive button opens a second confirmation instead of
                // deleting, so deleting takes two separate clicks.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final AlertDialog confirmDialog = new AlertDialog.Builder(parent.getContext()).create();

                        confirmDialog.setIcon(R.drawable.ic_help_outline_black_24dp);

                        confirmDialog.setTitle("确认删除");
                        confirmDialog.setMessage("您再次确认要删除[" + archivesList.get(position).getArchivesName() + "]的文件夹吗？删除后将再也找不到了！");

                        // On this second dialog the deletion is attached to the negative-slot
                        // button, and the positive-slot button only cancels.
                        confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "确定删除   ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 删除操作在这正式生效
                                String sFilename = archivesList.get(position).getArchivesFile();

                                Context context = MyApplication.getContext();
                                // The archive's file name is resolved inside the application's
                                // database directory, the same place getDb opens it from.
                                String databasePath = context.getDatabasePath(sFilename).getAbsolutePath();

                                File dbFile = new File(databasePath);
                                // The list entry is removed only if the file exists and the delete
                                // succeeds; otherwise nothing changes and no message is shown.
                                if (dbFile.isFile() && dbFile.exists()) {
                                    if (dbFile.delete()) {
                                        // 删除列表项并刷新列表
                                        archivesList.remove(position);
                                        // The same delete code serves both modes; this picks which
                                        // list MyApplication receives.
                                        if (isRecycle) {
                                            MyApplication.getInstance().setRecycleArchivesList(archivesList);
                                        } else {
                                            MyApplication.getInstance().setArchivesList(archivesList);
                                        }
                                        notifyDataSetChanged();

                                        Toast.makeText(parent.getContext(), "文件夹删除成功", Toast.LENGTH_SHORT).show();

                                    }
                                }
                            }
                        });
                        confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, "先不删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                        confirmDialog.show();
                    }
                });
                dialog.show();

            }
        });

        return archivesItemViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ArchivesItemEditViewHolder holder, int position) {
        ArchivesStruct archivesItem = archivesList.get(position);
        holder.txtArchivesName.setText(archivesItem.getArchivesName());
        // Integer division, so a size of 1500 shows as "1k" and anything below 1024 shows as "0k".
        long size = archivesItem.getArchivesSize()/1024;
        holder.txtFileSize.setText(size+"k");
        holder.txtArchiveCount.setText(archivesItem.getArchiveCount()+"");

        // A missing date clears the text, because a reused holder could otherwise still show the
        // previous row's time.
        if (archivesItem.getArchivesDate() != null) {
            final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            holder.txtFileTime.setText(sDateFormat.format(archivesItem.getArchivesDate()));
        } else {
            holder.txtFileTime.setText("");
        }

        // Lower-casing and trimming let " Photo " match "photo"; any type not listed below gets
        // the generic storage icon.
        String imageType = archivesItem.getImageSrc().toLowerCase().trim();
        if (imageType.equals("password")) {
            holder.imgArchive.setImageResource(R.drawable.password);
        } else if (imageType.equals("document")) {
            holder.imgArchive.setImageResource(R.drawable.document);
        } else if (imageType.equals("photo")) {
            holder.imgArchive.setImageResource(R.drawable.photo);
        } else if (imageType.equals("sound")) {
            holder.imgArchive.setImageResource(R.drawable.sound);
        } else if (imageType.equals("other")) {
            holder.imgArchive.setImageResource(R.drawable.other);
        } else {
            holder.imgArchive.setImageResource(R.drawable.ic_storage_brown_24dp);
        }

        // 标记是否在回收站中
        if (archivesItem.getNeedSyn() == 2) {
            holder.lineRecycle.setVisibility(View.VISIBLE);
        } else {
            holder.lineRecycle.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return archivesList.size();
    }

    /**
     * Looks up each row's views once, so binding only sets their values; the button click
     * listeners are attached in onCreateViewHolder.
     */
    static class ArchivesItemEditViewHolder extends RecyclerView.ViewHolder {
        TextView txtArchivesName;
        TextView txtFileSize;
        TextView txtFileTime;
        ImageView imgArchive;
        TextView txtArchiveCount;
        LinearLayout lineRecycle;

        Button buttonEdit;
        Button buttonDelete;

        public ArchivesItemEditViewHolder(View view) {
            super(view);
            txtArchivesName = view.findViewById(R.id.txtArchivesName);
            txtFileSize = view.findViewById(R.id.txtFileSize);
            txtFileTime = view.findViewById(R.id.txtFileTime);
            imgArchive = view.findViewById(R.id.imgArchive);
            txtArchiveCount = view.findViewById(R.id.txtArchivesCount);
            lineRecycle = view.findViewById(R.id.lineRecycle);

            buttonEdit = view.findViewById(R.id.buttonEdit);
            buttonDelete = view.findViewById(R.id.buttonDelete);
        }
    }
}
