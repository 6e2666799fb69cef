/*
 * Backs the editable file list of an archive: each row shows a file's name, its size in whole
 * kilobytes and a type icon, plus edit and delete buttons. Both buttons open an AlertDialog. On
 * confirm, the change is first written through DatabaseUtils, then applied to archivesFileList,
 * and then notifyDataSetChanged redraws the rows. The adapter holds the caller's list object
 * itself, so the caller sees every rename and removal too. Click listeners are attached once per
 * view holder, when it is created, and they look up the row position only when clicked.
 */
package com.milenor.www.mysafe.ArchivesDetail;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.DatabaseUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import java.util.List;

/**
 * 挂靠到档案详情的recyclerView的适配器，用于编辑文件名，或者进行删除操作
 */
public class FileEditListAdapter extends RecyclerView.Adapter<FileEditListAdapter.ArchivesFileEditListItemViewHolder> {
    private List<ArchivesFileStruct> archivesFileList;  //数据类图标实例列表
    /**
     * Replaced by the newly inflated row on every onCreateViewHolder call, so it only ever refers
     * to the most recently created row.
     */
    private View view; //当前项的视图
    /**
     * Taken from the RecyclerView parent when holders are created; it stays null until the first
     * row is created.
     */
    private Context context; //上下文对象

    /**
     * The given list is stored as is, not copied, so the adapter and its owner share one list.
     */
    public FileEditListAdapter(List<ArchivesFileStruct> list) {
        archivesFileList = list;
    }

    @Override
    public ArchivesFileEditListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_detail_edit, parent, false);
        // Listeners are set here rather than in onBindViewHolder, so each holder gets them once;
        // getAdapterPosition at click time finds the row the holder currently shows.
        final ArchivesFileEditListItemViewHolder archivesItemViewHolder = new ArchivesFileEditListItemViewHolder(view);

        //item的编辑按钮点击处理函数
        Button editButton = view.findViewById(R.id.buttonEdit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //对名称进行编辑
                int position = archivesItemViewHolder.getAdapterPosition();
                final AlertDialog editNameDialog = new AlertDialog.Builder(parent.getContext()).create();
                editNameDialog.setIcon(R.drawable.ic_settings_gray_24dp);
                editNameDialog.setTitle("修改文件名称");

                // 通过LayoutInflater来加载一个dialog_layout布局
                View editNameDialogView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_edit_name, null);
                editNameDialog.setView(editNameDialogView);
                final EditText archivesName = (EditText) editNameDialogView.findViewById(R.id.archivesName);
                // Only the base name goes into the box, and the kept extension is added back on
                // confirm, so a rename cannot change the file type: for "report.pdf" the box shows
                // "report", and typing " final " gives "final.pdf".
                final String oldFileName = archivesFileList.get(position).getFileName(); //旧名称
                final String extName = MyApplication.getExtensionName(oldFileName);   //保留扩展名，获取扩展名
                String fileNameNoEx = MyApplication.getFileNameNoEx(oldFileName);  //获得不含扩展名的文件名
                archivesName.setText(fileNameNoEx);
                // Selecting the whole name lets the user replace it just by typing.
                archivesName.selectAll();

                //setButton的对象有AlertDialog.BUTTON_POSITIVE,AlertDialog.BUTTON_NEGATIVE,DialogInterface.BUTTON_NEUTRAL
                //创建取消按钮
                editNameDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                //创建确定按钮，并设置点击事件
                editNameDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //数据库更新数据
                        String newFileName = archivesName.getText().toString().trim() + "." + extName; //新名称
                        int fileID = archivesFileList.get(position).getFileID(); //获得文件的id
                        // The database row is renamed by file ID first, and then the list item is
                        // changed to match.
                        DatabaseUtils.getInstance().editArchivesFileName(newFileName, fileID);  //改变数据库中档案的新名称

                        //更新列表数据
                        archivesFileList.get(position).setFileName(newFileName); //改变列表中的档案文件名称
                        // This redraws every row, not only the renamed one.
                        notifyDataSetChanged(); //更新当前适配器

                        Toast.makeText(parent.getContext(), "文件名称修改成功", Toast.LENGTH_SHORT).show();
                    }
                });

                // 弹出窗口时总是显示输入法
                editNameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                editNameDialog.show();
            }
        });

        //item的删除按钮点击处理函数
        Button deleteButton = view.findViewById(R.id.buttonDelete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the dialog opens and is used again when Delete is
                // pressed.
                int position = archivesItemViewHolder.getAdapterPosition();
                final AlertDialog deleteAlertDialog = new AlertDialog.Builder(parent.getContext()).create();
                deleteAlertDialog.setIcon(R.drawable.ic_help_outline_black_24dp);
                deleteAlertDialog.setTitle("删除");
                deleteAlertDialog.setMessage("您确定要删除文件 [" + archivesFileList.get(position).getFileName() + "]吗？删除后将再也找不到了！");

                //创建取消按钮
                deleteAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "不删除   ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                //创建删除按钮，并设置点击事件
                deleteAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int fileID = archivesFileList.get(position).getFileID(); //获得文件的id
                        // The file is removed from the database by its ID and then from the list
                        // at the same position, so getItemCount drops by one.
                        DatabaseUtils.getInstance().deleteArchivesFile(fileID);  //从数据库中删除档案的文件档案
                        archivesFileList.remove(position); //在列表中删除文件
                        notifyDataSetChanged(); //更新当前适配器
                        Toast.makeText(parent.getContext(), "删除成功", Toast.LENGTH_SHORT).show();
                    }
                });

                deleteAlertDialog.show();
            }
        });

        return archivesItemViewHolder;
    }

    @Override
    public void onBindViewHolder(ArchivesFileEditListItemViewHolder holder, int position) {

        ArchivesFileStruct fileStruct = archivesFileList.get(position);
        holder.txtFileName.setText(fileStruct.getFileName());
        //文件大小以k显示，最小为1k
        long fileSize = fileStruct.getFileSize() / 1024;
        // Integer division rounds down, so 5000 bytes shows as 4k, and anything under 1024 bytes,
        // including an empty file, shows as 1k.
        if (fileSize < 1) fileSize = 1;
        holder.txtFileSize.setText(fileSize + "k");

        //对图标大小进行调整
        if (fileStruct.getFileType() != MyApplication.ITEM_TYPE_IMAGE) {
            // Non-image icons are fixed at 32dp converted to pixels, so at density 2.0 they are 64
            // x 64 px; image thumbnails keep the size the row layout gives them.
            ViewGroup.LayoutParams vgLayoutParams = holder.imageIcon.getLayoutParams();
            float density = MyApplication.getContext().getResources().getDisplayMetrics().density;
            vgLayoutParams.width = vgLayoutParams.height = (int) (32.0f * density);
            holder.imageIcon.setLayoutParams(vgLayoutParams);
        }

        //对图标进行界面显示，图标或者是小的图点图片
        switch (fileStruct.getFileType()) {
            case MyApplication.ITEM_TYPE_PASS:
                holder.imageIcon.setImageResource(android.R.drawable.ic_lock_lock);
                break;
            case MyApplication.ITEM_TYPE_TEXT:
                holder.imageIcon.setImageResource(R.drawable.text);
                break;
            case MyApplication.ITEM_TYPE_IMAGE:  //图片类型，特殊处理，从itemImageStr中提取后显示
                // The generic image drawable is set first, then showImageByStr is given the item's
                // stored image string for the thumbnail.
                holder.imageIcon.setImageResource(R.drawable.image);
                MyApplication.showImageByStr(holder.imageIcon,fileStruct.getItemImageStr());
                break;
            case MyApplication.ITEM_TYPE_DOC:
                holder.imageIcon.setImageResource(R.drawable.word);
                break;
            case MyApplication.ITEM_TYPE_XLS:
                holder.imageIcon.setImageResource(R.drawable.excel);
                break;
            // Any file type not matched above gets the generic file icon.
            default:
                holder.imageIcon.setImageResource(R.drawable.ic_file_brown_24dp);
        }
    }

    @Override
    public int getItemCount() {
        return archivesFileList.size();
    }

    /**
     * Holds the row's icon, name and size views, looked up once from the item_detail_edit layout
     * so that binding does not search the view tree again.
     */
    static class ArchivesFileEditListItemViewHolder extends RecyclerView.ViewHolder {
        ImageView imageIcon;
        TextView txtFileName;
        TextView txtFileSize;

        public ArchivesFileEditListItemViewHolder(View itemView) {
            super(itemView);
            imageIcon = (ImageView) itemView.findViewById(R.id.imageIcon);
            txtFileName = (TextView) itemView.findViewById(R.id.txtFileName);
            txtFileSize = (TextView) itemView.findViewById(R.id.txtFileSize);

        }
    }

}
