/*
 * Binds a list of archive entries to rows that show the name, the size in KB, the time and a
 * type-specific icon, and wires each row's buttons to open, rename, save, delete or share the
 * entry. Every action reads the row's current adapter position and looks the entry up in the list
 * the adapter was built with, so that one list drives both display and actions. Renames and
 * deletes write to the database through DatabaseUtils first, then change the in-memory list and
 * refresh all rows. The Context captured in onCreateViewHolder is later used to start activities,
 * show toasts and open dialogs, so openFile, saveFile and shareFile depend on a holder having been
 * created.
 */
package com.milenor.www.mysafe.ArchivesDetail;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.CallOtherOpenFile;
import com.milenor.www.mysafe.commonUtils.DatabaseUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 档案文件列表的RecyclerView适配器
 */
public class ArchivesFileListAdapter extends RecyclerView.Adapter<ArchivesFileListAdapter.ArchivesFileListItemViewHolder> {

    /**
     * Held by reference and not copied, so renames and deletes change the caller's list in place,
     * and getItemCount reads its size directly.
     */
    private List<ArchivesFileStruct> archivesFileList;
    /**
     * Holds only the most recently inflated row; each holder's listeners are bound to its own row
     * when it is created.
     */
    private View view;
    /**
     * Taken from the parent in onCreateViewHolder. openFile casts it to AppCompatActivity, so
     * password entries only open when the list sits in such an activity.
     */
    private Context context;

    // 构造函数，获得数据源
    public ArchivesFileListAdapter(List<ArchivesFileStruct> listData) {
        this.archivesFileList = listData;
    }

    @NonNull
    @Override
    public ArchivesFileListItemViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        context = parent.getContext();
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_archives_detail, parent, false);
        // Listeners are attached once per holder here rather than on every bind. They read
        // getAdapterPosition at click time, so a recycled or shifted row acts on the entry it
        // currently shows.
        final ArchivesFileListItemViewHolder archivesItemViewHolder = new ArchivesFileListItemViewHolder(view);

        // 点击事件，打开文件
        view.findViewById(R.id.archivesItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = archivesItemViewHolder.getAdapterPosition();
                openFile(position);
            }
        });

        // 修改文件名按钮的点击事件
        view.findViewById(R.id.buttonEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured when the button is pressed and reused by the confirm
                // callback, so the dialog renames the entry it was opened for.
                final int position = archivesItemViewHolder.getAdapterPosition();
                // 显示输入框
                AlertDialog editFileDialog = new AlertDialog.Builder(parent.getContext()).create();
                editFileDialog.setIcon(R.drawable.ic_settings_gray_24dp);
                editFileDialog.setTitle("修改文件名称");
                // 获取自定义视图
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_edit_name, null);
                // 设置自定义view
                editFileDialog.setView(view);
                final EditText archivesName = (EditText) view.findViewById(R.id.archivesName);
                final String fileName = archivesFileList.get(position).getFileName();
                // The extension is split off and kept fixed. For example, "report.docx" shows
                // "report" in the box, and entering " plan " and confirming stores "plan.docx",
                // because the input is trimmed and the old extension is appended.
                final String fileExtName = MyApplication.getExtensionName(fileName);
                final String fileNameWithoutEx = MyApplication.getFileNameNoEx(fileName);
                // 显示不带扩展名的原文件名，供用户修改
                archivesName.setText(fileNameWithoutEx);
                // Selecting all the text lets the first keystroke replace the old name.
                archivesName.selectAll();
                // 取消按钮
                editFileDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // 确定按钮
                editFileDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 获取输入的内容，并后续去文件名修改接口处将新名称保存到数据库中，此处同步将列表中的名称更新掉，方便用户查看
                        String newFileName = archivesName.getText().toString().trim() + "." + fileExtName;
                        // 修改数据库的文件名
                        int fileID = archivesFileList.get(position).getFileID();
                        // The database is updated before the in-memory entry, so the list mirrors
                        // what was stored; notifyDataSetChanged then rebinds every visible row,
                        // not just this one.
                        DatabaseUtils.getInstance().editArchivesFileName(newFileName, fileID);
                        // 同步修改列表信息
                        archivesFileList.get(position).setFileName(newFileName);
                        notifyDataSetChanged();
                        Toast.makeText(parent.getContext(), "文件名称修改成功", Toast.LENGTH_SHORT).show();
                    }
                });

                // 自动弹出键盘
                editFileDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                editFileDialog.show();

            }
        });

        // 保存文件按钮的点击事件
        view.findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = archivesItemViewHolder.getAdapterPosition();
                saveFile(position);
            }
        });

        // 删除档案按钮的点击事件
        view.findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = archivesItemViewHolder.getAdapterPosition();
                // 开启一个对话框提示是否删除
                AlertDialog deleteDialog = new AlertDialog.Builder(parent.getContext()).create();
                deleteDialog.setIcon(R.drawable.ic_help_outline_black_24dp);
                deleteDialog.setTitle("删除");
                // The name shown is read at click time, so it reflects any earlier rename of this
                // entry.
                deleteDialog.setMessage("您确定要删除文件 ["+ archivesFileList.get(position).getFileName() +"]吗？删除后将再也找不到了！");
                // 取消按钮
                deleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "不删除   ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // 确定按钮
                deleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, "删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 删除数据库中记录
                        int fileID = archivesFileList.get(position).getFileID();
                        // The record is removed from the database first and then from the list.
                        // remove(position) shifts every later entry down by one, and the full
                        // refresh rebinds the rows whose positions moved.
                        DatabaseUtils.getInstance().deleteArchivesFile(fileID);
                        // 删除本列表中的记录，并刷新列表
                        archivesFileList.remove(position);
                        notifyDataSetChanged();
                        Toast.makeText(parent.getContext(), "删除成功", Toast.LENGTH_SHORT).show();
                    }
                });
                // 显示对话框
                deleteDialog.show();
            }
        });

        // 分享按钮的点击事件
        view.findViewById(R.id.buttonShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = archivesItemViewHolder.getAdapterPosition();
                shareFile(position);
            }
        });

        return archivesItemViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ArchivesFileListItemViewHolder holder, int position) {
        // 更新数据
        ArchivesFileStruct aItem = archivesFileList.get(position);
        holder.txtFileName.setText(aItem.getFileName());
        // The size is shown in whole KB, truncated, with a floor of 1: 500 bytes shows "1k" and
        // 2560 bytes shows "2k".
        long fileSizeK = aItem.getFileSize() / 1024;
        if (fileSizeK < 1) fileSizeK = 1;
        holder.txtFileSize.setText(fileSizeK + "k");
        // With no date, the time text is cleared, so a recycled row shows no other entry's time.
        if (aItem.getFileDate() != null) {
            // A new formatter is built on each bind; it uses the device's default time zone and a
            // 24-hour clock (HH).
            SimpleDateFormat ft = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String strDateTime = ft.format(aItem.getFileDate());
            holder.txtFileTime.setText(strDateTime);
        } else {
            holder.txtFileTime.setText("");
        }
        // 非图片类型，恢复图标的大小
        if (aItem.getFileType() != MyApplication.ITEM_TYPE_IMAGE) {
            // 获得当前布局参数 以及对应分辨率的转化资源
            ViewGroup.LayoutParams params = holder.imageIcon.getLayoutParams();
            int newIconSizeDp = 32;     // 设置的新图标大小（单位：dp）
            // Converts dp to pixels by screen density; at density 2.0, 32dp gives 64px. Only
            // non-image rows are forced to this size, and image rows keep whatever layout size
            // their icon already has.
            int newIconSizePixel = (int) (newIconSizeDp * MyApplication.getContext().getResources().getDisplayMetrics().density);
            params.width = newIconSizePixel;
            params.height = newIconSizePixel;
            holder.imageIcon.setLayoutParams(params);
        }
        // 先恢复按钮的显示，避免复用的视图沿用之前的隐藏状态
        holder.itemView.findViewById(R.id.buttonSave).setVisibility(View.VISIBLE);
        holder.itemView.findViewById(R.id.buttonShare).setVisibility(View.VISIBLE);
        // 根据类型更换不同的图标
        switch (aItem.getFileType()) {
            case MyApplication.ITEM_TYPE_PASS:
                holder.imageIcon.setImageResource(android.R.drawable.ic_lock_lock);
                holder.itemView.findViewById(R.id.buttonSave).setVisibility(View.GONE);    // 锁的存档，保存文件无意义，直接隐藏按钮
                break;
            case MyApplication.ITEM_TYPE_TEXT:
                holder.imageIcon.setImageResource(R.drawable.text);
                break;
            case MyApplication.ITEM_TYPE_IMAGE:
                // A placeholder drawable is set first; showImageByStr is then given the entry's
                // stored image string for the same ImageView.
                holder.imageIcon.setImageResource(R.drawable.image);
                // 显示图片内容作为图标
                MyApplication.showImageByStr(holder.imageIcon, aItem.getItemImageStr());
                break;
            case MyApplication.ITEM_TYPE_DOC:
                holder.imageIcon.setImageResource(R.drawable.word);
                holder.itemView.findViewById(R.id.buttonShare).setVisibility(View.GONE);    // Word和Excel存档，分享操作非必须，隐藏按钮，只提供保存和打开
                break;
            case MyApplication.ITEM_TYPE_XLS:
                holder.imageIcon.setImageResource(R.drawable.excel);
                holder.itemView.findViewById(R.id.buttonShare).setVisibility(View.GONE);    // Word和Excel存档，分享操作非必须，隐藏按钮，只提供保存和打开
                break;
            case MyApplication.ITEM_TYPE_FILE:
                holder.imageIcon.setImageResource(R.drawable.ic_file_brown_24dp);
                holder.itemView.findViewById(R.id.buttonShare).setVisibility(View.GONE);    // 其他存档，分享操作非必须，隐藏按钮，只提供保存和打开
                break;
            default:
                holder.imageIcon.setImageResource(R.drawable.ic_file_brown_24dp);
                break;
        }
    }

    // 保存文件
    private void saveFile(int position) {
        // 获取存档的信息
        String fileName = archivesFileList.get(position).getFileName();
        // Everything else, including the dialog, is delegated to DatabaseUtils together with the
        // captured context.
        int fileID = archivesFileList.get(position).getFileID();
        int fileType = archivesFileList.get(position).getFileType();
        // 弹出保存文件的对话框
        DatabaseUtils.getInstance().saveFileDialog(fileID, fileName, fileType, context);
    }

    // 打开自定义内容的文件
    private void openFile(int position) {
        // Password entries start PassEditActivity for a result with
        // MyApplication.REQUESTCODE_FROM_ACTIVITY_NEED_REFRESH, which is why the context is cast.
        // Text and image entries open their viewer activities with the same two extras. Doc, xls
        // and generic files are exported and handed to another app, and any other type does
        // nothing.
        ArchivesFileStruct aItem = archivesFileList.get(position);
        switch (aItem.getFileType()) {
            case MyApplication.ITEM_TYPE_PASS:
                Intent passIntent = new Intent(context, PassEditActivity.class);
                passIntent.putExtra("archivesFileName", aItem.getFileName());
                passIntent.putExtra("archivesFileID", aItem.getFileID());
                ((AppCompatActivity)context).startActivityForResult(passIntent, MyApplication.REQUESTCODE_FROM_ACTIVITY_NEED_REFRESH);
                break;
            case MyApplication.ITEM_TYPE_TEXT:
                Intent textIntent = new Intent(context, TextShowActivity.class);
                textIntent.putExtra("archivesFileName", aItem.getFileName());
                textIntent.putExtra("archivesFileID", aItem.getFileID());
                context.startActivity(textIntent);
                break;
            case MyApplication.ITEM_TYPE_IMAGE:
                Intent imageIntent = new Intent(context, ImageShowActivity.class);
                imageIntent.putExtra("archivesFileName", aItem.getFileName());
                imageIntent.putExtra("archivesFileID", aItem.getFileID());
                context.startActivity(imageIntent);
                break;
            case MyApplication.ITEM_TYPE_DOC:
            case MyApplication.ITEM_TYPE_XLS:
            case MyApplication.ITEM_TYPE_FILE:
                openFileByOtherApp(position);
                break;
        }

    }

    // 分享内容
    private void shareFile(int position) {
        // Only password, text and image entries have a case here; doc, xls and generic files,
        // whose share button bind hides, send nothing.
        ArchivesFileStruct aItem = archivesFileList.get(position);
        String textData = "";
        switch (aItem.getFileType()) {
            case MyApplication.ITEM_TYPE_PASS:
                // 密码数据格式直接按照预期格式展示输出
                textData = getPasswordItemStr(aItem.getFileID(), aItem.getFileName());
                Intent passShareIntent = new Intent(Intent.ACTION_SEND);
                passShareIntent.putExtra(Intent.EXTRA_TEXT, textData);
                passShareIntent.setType("text/plain");
                context.startActivity(Intent.createChooser(passShareIntent,"分享"));
                break;
            case MyApplication.ITEM_TYPE_TEXT:
                textData = DatabaseUtils.getInstance().getTextDataByID(aItem.getFileID());
                Intent textShareIntent = new Intent(Intent.ACTION_SEND);
                textShareIntent.putExtra(Intent.EXTRA_TEXT, textData);
                textShareIntent.setType("text/plain");
                context.startActivity(Intent.createChooser(textShareIntent,"分享"));
                break;
            case MyApplication.ITEM_TYPE_IMAGE:
                // The image is exported to the public DCIM folder under its stored name, and
                // sharing goes ahead only if saveToTempFile returns SAVE_FILE_OK; otherwise
                // nothing happens.
                String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath()+File.separator + aItem.getFileName();
                // 导出文件到公共目录（相册）
                int resultSaveToDCIM = DatabaseUtils.getInstance().saveToTempFile(aItem.getFileID(), filePath);
                if (resultSaveToDCIM == DatabaseUtils.SAVE_FILE_OK) {
                    // 从文件中创建URI
                    Uri imageUri = null;
                    try {
                        if (MyApplication.getContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N &&
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // 这里传递的数是MediaStore的地址，可以用于其他应用访问
                            imageUri = Uri.parse(MediaStore.Images.Media.insertImage(MyApplication.getContext().getContentResolver(), filePath, aItem.getFileName(), null));
                        } else {
                            imageUri = Uri.fromFile(new File(filePath));
                        }
                    } catch (Exception ignored) {}
                    // Without a URI there is nothing to share, so the user is told instead.
                    if (imageUri == null) {
                        Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Intent分享文件
                    Intent imageShareIntent = new Intent(Intent.ACTION_SEND);
                    // 放入要分享的图片URI
                    imageShareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    // 给目标应用一个临时授权
                    imageShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // The read and write grant flags apply to the EXTRA_STREAM URI, and the
                    // chooser makes the user pick a target each time.
                    imageShareIntent.setType("image/*");
                    context.startActivity(Intent.createChooser(imageShareIntent, "分享"));
                }
                break;
        }
    }

    // 将密码数据变成指定格式的文本，用于记事本或分享
    private String getPasswordItemStr(int fileID, String fileName) {
        // 获取文件中文本内容，将[pass]标志前的内容转换成文件名
        String textData = DatabaseUtils.getInstance().getTextDataByID(fileID);
        // Empty stored text yields an empty string before any marker search.
        if (textData.isEmpty()) return "";
        // Splits at the last "[pass]". For example, "[pass]abc123[pass]my note" gives index 12,
        // and noteStr "my note" (index+6 skips the six-character marker). passStr is
        // "[pass]abc123[pass]", trimmed by six characters at each end to "abc123". The result is
        // the file name without extension, then "\n密码：abc123\n说明：my note".
        int index = textData.lastIndexOf("[pass]");
        if ( index > -1 && index < textData.length() -1) {
            // 将[pass]标志前的内容转换成文件名，将[pass]标志后面的内容转换成 说明
            String noteStr = textData.substring(index+4 + 2);
            String passStr = textData.substring(0, textData.length()-noteStr.length());
            passStr = passStr.substring(6, passStr.length() - 6);
            String destStr = MyApplication.getFileNameNoEx(fileName) + "\n密码：" + passStr;
            destStr += "\n说明：" + noteStr;
            return destStr;
        } else {
            return "";
        }
    }

    // 打开pdf、word等文档文件
    private void openFileByOtherApp(int position) {
        ArchivesFileStruct aItem = archivesFileList.get(position);
        // Documents are exported to the public Downloads folder under their stored name.
        // CallOtherOpenFile is called only when the export reports SAVE_FILE_OK; on any other
        // result nothing is shown.
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+File.separator + aItem.getFileName();
        // 导出文件到公共目录（下载）
        int resultSaveToDownloads = DatabaseUtils.getInstance().saveToTempFile(aItem.getFileID(), filePath);
        if (resultSaveToDownloads == DatabaseUtils.SAVE_FILE_OK) {
            CallOtherOpenFile.openFile(context, filePath);
        }
    }

    @Override
    public int getItemCount() {
        return archivesFileList.size();
    }

    // 自定义的ArchivesItemViewHolder，持有每个 Item 的的所有界面元素
    static class ArchivesFileListItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * The four views are looked up once per inflated row; the save and share buttons are still
         * found through itemView on each bind.
         */
        ImageView imageIcon;
        TextView txtFileName;
        TextView txtFileSize;
        TextView txtFileTime;
        // 获得相关view的引用
        public ArchivesFileListItemViewHolder(View view) {
            super(view);
            imageIcon = (ImageView) view.findViewById(R.id.imageIcon);
            txtFileName = (TextView) view.findViewById(R.id.txtFileName);
            txtFileSize = (TextView) view.findViewById(R.id.txtFileSize);
            txtFileTime = (TextView) view.findViewById(R.id.txtFileTime);
        }
    }
}
