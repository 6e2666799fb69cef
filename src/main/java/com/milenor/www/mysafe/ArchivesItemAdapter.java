/*
 * Drives the archive list screen as a RecyclerView adapter over one shared list of ArchivesStruct
 * entries, where each entry's flags pick one of three tile kinds: an ordinary archive, an "add
 * new" tile or a recycle-bin tile. Click handlers are wired once per tile in onCreateViewHolder
 * and read the adapter position only when clicked, so recycled tiles act on whatever entry they
 * currently show. Ordinary tiles open the archive's file list, rename it or move it to the trash.
 * The add tile creates a new database and asks the hosting activity to reload, and the recycle
 * tile opens the trash screen. After each in-place change the lists are pushed back to
 * MyApplication and the whole adapter is refreshed.
 */
package com.milenor.www.mysafe;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.milenor.www.mysafe.ArchivesDetail.ArchivesFileListActivity;
import com.milenor.www.mysafe.commonUtils.ArchivesStruct;
import com.milenor.www.mysafe.commonUtils.CreateDefaultDatabase;
import com.milenor.www.mysafe.commonUtils.DatabaseUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import java.text.SimpleDateFormat;
import java.util.List;

public class ArchivesItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds every tile, including the add and recycle entries, so its size is the item count and
     * its index is the adapter position.
     */
    private List<ArchivesStruct> archivesList;
    /**
     * Deleted archives; only its size is shown here, and delete appends to it.
     */
    private List<ArchivesStruct> recycleArchivesList;
    /**
     * Passed to every database open and to each launched activity as "openKey".
     */
    private String currentPass = "";
    /**
     * Type chosen in the new-archive dialog; reset to "password" each time that dialog opens and
     * changed by setNewArchiveSelectState.
     */
    private String newArchiveType = "password";
    /**
     * Overwritten with each inflated tile; the handlers use their own lambda parameters or locals
     * instead.
     */
    private View view;

    // dataType: 1-password 2-document 3-photo 4-sound 5-other
    public ArchivesItemAdapter(List<ArchivesStruct> mylist, List<ArchivesStruct> recyclelist, String theCurrentPass) {
        archivesList = mylist; currentPass = theCurrentPass;
        recycleArchivesList = recyclelist;
    }

    //先定义几个枚举类型
    public enum ITEM_TYPE{
        ITEM_TYPE_NORMAL,
        ITEM_TYPE_ADD,
        ITEM_TYPE_RECYCLE
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        // viewType is an ITEM_TYPE ordinal from getItemViewType: 0 normal, 1 add, and anything
        // else falls to the recycle branch.
        if(viewType == ITEM_TYPE.ITEM_TYPE_NORMAL.ordinal()) { //如果是正常的
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_archives, parent ,false);
            final ArchivesItemViewHolder archivesItemViewHolder = new ArchivesItemViewHolder(view);
//                進入箱檔檔案管理
            LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.archivesItem);
            linearLayout.setOnClickListener(view -> {
                // Read at click time rather than at creation, because the holder may since have
                // been rebound to another entry.
                int position = archivesItemViewHolder.getAdapterPosition();
                Intent intent = new Intent(parent.getContext(), ArchivesFileListActivity.class);
                intent.putExtra("openKey", currentPass);
                intent.putExtra("fileName", archivesList.get(position).getArchivesFile());
                intent.putExtra("dataTitle", archivesList.get(position).getArchivesName());
                int dataType;
                // Lower-cased and trimmed, so " Photo " maps to ARCH_TYPE_PHOTO; any unmatched
                // name, including "other", becomes ARCH_TYPE_OTHER.
                String imageName = archivesList.get(position).getImageSrc().toLowerCase().trim();
                if (imageName.equals("password")) {
                    dataType = ArchivesFileListActivity.ARCH_TYPE_PASS;
                }else if (imageName.equals("document")) {
                    dataType = ArchivesFileListActivity.ARCH_TYPE_DOC;
                }else if (imageName.equals("photo")) {
                    dataType = ArchivesFileListActivity.ARCH_TYPE_PHOTO;
                }else if (imageName.equals("sound")) {
                    dataType = ArchivesFileListActivity.ARCH_TYPE_SOUND;
                }else {
                    dataType = ArchivesFileListActivity.ARCH_TYPE_OTHER;
                }
                // The host context is cast to AppCompatActivity so the result comes back under
                // REQUESTCODE_FROM_ACTIVITY_NEED_REFRESH when the file list closes.
                intent.putExtra("dataType", dataType);
                ((AppCompatActivity)parent.getContext()).startActivityForResult(intent,MyApplication.REQUESTCODE_FROM_ACTIVITY_NEED_REFRESH);
            });

            Button buttonEdit = (Button) view.findViewById(R.id.buttonEdit);
            buttonEdit.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    int position = archivesItemViewHolder.getAdapterPosition();
                    // The position captured above is reused inside the OK callback, so the rename
                    // targets the entry that was clicked.
                    final AlertDialog dialog = new AlertDialog.Builder(parent.getContext()).create();
                    //设置图标  
                    dialog.setIcon(R.drawable.ic_settings_gray_24dp);
                    dialog.setTitle("修改文件夹名称");
                    final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_edit_name, null);
                    dialog.setView(view);
                    final EditText archivesName = (EditText)view.findViewById(R.id.archivesName);
                    // Pre-filled and fully selected so typing replaces the current name at once.
                    archivesName.setText(archivesList.get(position).getArchivesName());
                    archivesName.selectAll();

                    //添加按钮  
                    dialog.setButton(Dialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.setButton(Dialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Trimmed, so "  Bank  " is saved as "Bank".
                            String newName = archivesName.getText().toString().trim();
                            // The archive's own database is opened with the current password,
                            // renamed, and its last-modified time is read back before clearAll, so
                            // the tile shows the time written by the rename.
                            DatabaseUtils.getInstance().getDb(archivesList.get(position).getArchivesFile(), currentPass);
                            DatabaseUtils.getInstance().setArchivesName(newName);
                            // 得到最新的修改时间
                            archivesList.get(position).setArchivesDate(DatabaseUtils.getInstance().getArchiveLasttime());
                            DatabaseUtils.getInstance().clearAll();
                            // The in-memory entry is updated as well, so the list need not be
                            // reloaded from disk to show the new name.
                            archivesList.get(position).setArchivesName(newName);
                            MyApplication.getInstance().setArchivesList(archivesList);
                            notifyDataSetChanged();
                            Toast.makeText(parent.getContext(), "文件夹名称修改成功", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Set before show so the keyboard appears with the dialog.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    //显示
                    dialog.show();
                }
            });

            Button buttonDelete = (Button) view.findViewById(R.id.buttonDelete);
            buttonDelete.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    int position = archivesItemViewHolder.getAdapterPosition();
                    AlertDialog dialog = new AlertDialog.Builder(parent.getContext()).create();
                    //设置图标
                    dialog.setIcon(R.drawable.ic_help_outline_black_24dp);
                    dialog.setTitle("删除");
                    // The name is read from the entry now, while the dialog is built, not when OK
                    // is pressed.
                    dialog.setMessage("您确定要将文件夹["+archivesList.get(position).getArchivesName()+"]放入回收站吗？以后可以在回收站还原！");

                    //添加按钮
                    dialog.setButton(Dialog.BUTTON_NEGATIVE, "不删除   ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.setButton(Dialog.BUTTON_POSITIVE, "删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Marks the archive as trashed inside its own database, then releases
                            // it with clearAll.
                            DatabaseUtils.getInstance().getDb(archivesList.get(position).getArchivesFile(), currentPass);
                            DatabaseUtils.getInstance().setArchiveToTrash();
                            DatabaseUtils.getInstance().clearAll();
                            // The entry is flagged with sync state 2 before it is moved to the
                            // recycle list.
                            archivesList.get(position).setNeedSyn(2);
                            // Appended to the recycle list before removal, because removal shifts
                            // every later entry down and position would then point at the next
                            // one.
                            recycleArchivesList.add(archivesList.get(position));
                            archivesList.remove(position);
                            MyApplication.getInstance().setArchivesList(archivesList);
                            MyApplication.getInstance().setRecycleArchivesList(recycleArchivesList);
                            // A full refresh is needed, not just a removal notice, because the
                            // recycle tile in the same list must also redraw its new count and
                            // icon.
                            notifyDataSetChanged();
                            Toast.makeText(parent.getContext(), "文件夹删除成功", Toast.LENGTH_SHORT).show();
                        }
                    });
                    //显示
                    dialog.show();
                }
            });

            return archivesItemViewHolder;

        }else if(viewType == ITEM_TYPE.ITEM_TYPE_ADD.ordinal()){//如果是添加
            // The add tile's dialog is built fresh on each click, so its controls never outlive
            // one dialog.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_archives_add, parent ,false);
            final ArchivesItemAddViewHolder archivesItemAddViewHolder = new ArchivesItemAddViewHolder(view);
//                新建箱檔
            LinearLayout linearLayoutAdd = (LinearLayout)view.findViewById(R.id.archivesItem);
            linearLayoutAdd.setOnClickListener(view -> {
                final AlertDialog dialog = new AlertDialog.Builder(parent.getContext()).create();
                //设置图标
                dialog.setIcon(R.drawable.ic_storage_brown_24dp);
                dialog.setTitle("新建文件夹");
                final View viewEdit = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_new_archive, null);
                dialog.setView(viewEdit);
                EditText archivesName = (EditText)viewEdit.findViewById(R.id.archivesName);
                archivesName.setText("新文件夹");
                archivesName.selectAll();
                // Each new dialog starts at "password", even if an earlier dialog left another
                // type selected.
                newArchiveType = "password";
                final LinearLayout linePass = (LinearLayout) viewEdit.findViewById(R.id.linePass);
                linePass.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The five rows act as one radio group; each click goes through
                        // setNewArchiveSelectState.
                        setNewArchiveSelectState(linePass,viewEdit,"password");
                    }
                });
                final LinearLayout linePhoto = (LinearLayout) viewEdit.findViewById(R.id.linePhoto);
                linePhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setNewArchiveSelectState(linePhoto,viewEdit,"photo");
                    }
                });
                final LinearLayout lineDocument = (LinearLayout) viewEdit.findViewById(R.id.lineDocument);
                lineDocument.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setNewArchiveSelectState(lineDocument, viewEdit,"document");
                    }
                });
                final LinearLayout lineSound = (LinearLayout) viewEdit.findViewById(R.id.lineSound);
                lineSound.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setNewArchiveSelectState(lineSound, viewEdit,"sound");
                    }
                });
                final LinearLayout lineOther = (LinearLayout) viewEdit.findViewById(R.id.lineOther);
                lineOther.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setNewArchiveSelectState(lineOther,viewEdit,"other");
                    }
                });

                //添加按钮
                dialog.setButton(Dialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.setButton(Dialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the database file is created, the host must be an
                        // ArchivesListActivity, because searchDatabase is what rebuilds
                        // archivesList to include the new archive.
                        String newName = archivesName.getText().toString().trim();
                        //新建新的文件来创建新的数据库
                        CreateDefaultDatabase.createOneDatabase(parent.getContext(), currentPass, newName, newArchiveType);
                        ((ArchivesListActivity)parent.getContext()).searchDatabase();
                    }
                });
                // As in the rename dialog, the keyboard is forced open before the dialog is shown.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                //显示
                dialog.show();
            });

            return archivesItemAddViewHolder;
        }else { //如果是回收站那
            // Every viewType other than normal or add ends up here, so an unknown ordinal still
            // gets the recycle layout.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_archives_recycle, parent ,false);
            final ArchivesItemRecycleViewHolder archivesItemRecycleViewHolder = new ArchivesItemRecycleViewHolder(view);
//                回收站
            LinearLayout linearLayoutRecycle = (LinearLayout)view.findViewById(R.id.archivesItem);
            linearLayoutRecycle.setOnClickListener(view -> {
                // Opens the trash only when something is in it; an empty bin just shows a toast.
                if (recycleArchivesList.size()>0) {
                    Intent intent = new Intent(parent.getContext(), TrashActivity.class);
                    // Launched under REQUESTCODE_FROM_ACTIVITY_FILE, which lets the host tell a
                    // trash return apart from a file-list return.
                    intent.putExtra("openKey",currentPass);
                    ((AppCompatActivity)parent.getContext()).startActivityForResult(intent,MyApplication.REQUESTCODE_FROM_ACTIVITY_FILE);
                }else {
                    Toast.makeText(parent.getContext(), "回收站里没有任何已删除的文件夹", Toast.LENGTH_SHORT).show();
                }
            });

            return archivesItemRecycleViewHolder;
        }
    }

    /**
     * Clears the background of all five type rows in the dialog's view, then highlights only the
     * clicked one, so exactly one row appears selected after any click.
     */
    private void setNewArchiveSelectState(LinearLayout linearLayout,View view,String type) {
        LinearLayout linePass = (LinearLayout) view.findViewById(R.id.linePass);
        linePass.setBackgroundResource(R.color.translate);
        LinearLayout linePhoto = (LinearLayout) view.findViewById(R.id.linePhoto);
        linePhoto.setBackgroundResource(R.color.translate);
        LinearLayout lineDocument = (LinearLayout) view.findViewById(R.id.lineDocument);
        lineDocument.setBackgroundResource(R.color.translate);
        LinearLayout lineSound = (LinearLayout) view.findViewById(R.id.lineSound);
        lineSound.setBackgroundResource(R.color.translate);
        LinearLayout lineOther = (LinearLayout) view.findViewById(R.id.lineOther);
        lineOther.setBackgroundResource(R.color.translate);
        linearLayout.setBackgroundResource(R.color.colorButtonBackground);
        // Stored in the adapter field that the OK button reads when it creates the database.
        newArchiveType = type;
    }

    /**
     * Fills a holder by its class; add holders have nothing to bind.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ArchivesItemViewHolder) {

            ArchivesStruct archivesStruct = archivesList.get(position);
            ArchivesItemViewHolder archivesItemViewHolder = (ArchivesItemViewHolder)holder;
            archivesItemViewHolder.txtArchivesName.setText(archivesStruct.getArchivesName());
            // Integer division by 1024 truncates, so 1536 shows "1k" and 1000 shows "0k".
            long size = archivesStruct.getArchivesSize()/1024;
            archivesItemViewHolder.txtFileSize.setText(size+"k");
            archivesItemViewHolder.txtArchiveCount.setText(""+archivesStruct.getArchiveCount());
            // When the date is null, the time text is cleared, so a reused tile shows no other
            // archive's time.
            if (archivesStruct.getArchivesDate() != null) {
                // A new formatter is made on each bind; the pattern gives, for example, 2023/01/05
                // 14:03:09.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                archivesItemViewHolder.txtFileTime.setText(formatter.format(archivesStruct.getArchivesDate()));
            } else {
                archivesItemViewHolder.txtFileTime.setText("");
            }
            // Same normalization as the click handler, but here only the exact five names get
            // their own icon, and any other value gets the generic storage icon.
            String imageName = archivesStruct.getImageSrc().toLowerCase().trim();
            if (imageName.equals("password")) {
                archivesItemViewHolder.imgArchive.setImageResource(R.drawable.password);
            }else if (imageName.equals("document")) {
                archivesItemViewHolder.imgArchive.setImageResource(R.drawable.document);
            }else if (imageName.equals("photo")) {
                archivesItemViewHolder.imgArchive.setImageResource(R.drawable.photo);
            }else if (imageName.equals("sound")) {
                archivesItemViewHolder.imgArchive.setImageResource(R.drawable.sound);
            }else if (imageName.equals("other")) {
                archivesItemViewHolder.imgArchive.setImageResource(R.drawable.other);
            }else {
                archivesItemViewHolder.imgArchive.setImageResource(R.drawable.ic_storage_brown_24dp);
            }

        }else if (holder instanceof ArchivesItemAddViewHolder) {

        }else if (holder instanceof ArchivesItemRecycleViewHolder) {

            // The recycle tile shows the size of the recycle list, not anything stored in its own
            // entry.
            int count = recycleArchivesList.size();
            ArchivesItemRecycleViewHolder archivesItemRecycleViewHolder = (ArchivesItemRecycleViewHolder)holder;
            archivesItemRecycleViewHolder.txtArchivesCount.setText(""+count);
            // A full icon for one or more deleted archives, an empty one for zero.
            if (count > 0) {
                archivesItemRecycleViewHolder.imgArchive.setImageResource(R.drawable.ic_trash_full);
            }else {
                archivesItemRecycleViewHolder.imgArchive.setImageResource(R.drawable.ic_trash_empty);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts the add and recycle tiles too, since they are entries of the same list.
        return archivesList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The add flag is checked first, so an entry flagged both add and recycle becomes an add
        // tile.
        if(archivesList.get(position).isAddNew()) return ITEM_TYPE.ITEM_TYPE_ADD.ordinal();
        if (archivesList.get(position).isRecycle()) return ITEM_TYPE.ITEM_TYPE_RECYCLE.ordinal();
        return ITEM_TYPE.ITEM_TYPE_NORMAL.ordinal();
    }

    /**
     * Looks up its views once at creation so binding only sets values.
     */
    static class ArchivesItemViewHolder extends RecyclerView.ViewHolder {
        TextView txtArchivesName;
        TextView txtFileSize;
        TextView txtFileTime;
        TextView txtArchiveCount;
        ImageView imgArchive;
        public ArchivesItemViewHolder(View view) {
            super(view);
            txtArchivesName = (TextView) view.findViewById(R.id.txtArchivesName);
            txtFileSize = (TextView) view.findViewById(R.id.txtFileSize);
            txtFileTime = (TextView) view.findViewById(R.id.txtFileTime);
            imgArchive = (ImageView) view.findViewById(R.id.imgArchive);
            // The count text is looked up under the id txtArchivesCount, the same id the recycle
            // tile uses.
            txtArchiveCount = (TextView) view.findViewById(R.id.txtArchivesCount);
        }
    }

    /**
     * Holds no views: the add tile's layout is static and its click handler is set in
     * onCreateViewHolder.
     */
    static class ArchivesItemAddViewHolder extends RecyclerView.ViewHolder {
        public ArchivesItemAddViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holds the count text and the full/empty icon that onBindViewHolder updates from the recycle
     * list.
     */
    static class ArchivesItemRecycleViewHolder extends RecyclerView.ViewHolder {
        TextView txtArchivesCount;
        ImageView imgArchive;
        public ArchivesItemRecycleViewHolder(View view) {
            super(view);
            txtArchivesCount = (TextView) view.findViewById(R.id.txtArchivesCount);
            imgArchive = (ImageView) view.findViewById(R.id.imgArchive);
        }
    }

}
