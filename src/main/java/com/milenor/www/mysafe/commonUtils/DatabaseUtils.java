/*
 * Keeps one SQLCipher-encrypted archive database open at a time and gives the whole app a single
 * shared object to read and change it. getDb must succeed first: it closes any previous connection
 * through clearAll, records the file name and opens the new file with a password. Each item has a
 * metadata row in ItemLists and a content row in ItemContents, both keyed by the same ItemID. The
 * add and delete methods write to both tables inside one transaction. A single archivesInfo row
 * holds the archive's name, image, needSyn flag and last-change time, and most write methods
 * refresh that time through setArchiveLastTime. The export methods copy an item's content out to a
 * file and return the integer status codes declared at the top.
 */
package com.milenor.www.mysafe.commonUtils;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.milenor.www.mysafe.ArchivesDetail.ArchivesFileStruct;
import com.milenor.www.mysafe.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

//使用单例设计模式的一个实体类，用于访问数据库
public class DatabaseUtils {

    /**
     * Created on the first call to getInstance and reused after that, so every caller shares the
     * same db and dbFileName below.
     */
    private static DatabaseUtils instance;// 该实例对象本身

    /**
     * Status codes returned by the save and add methods: SAVE_FILE_OK (0) means success, and each
     * other value names the step that failed.
     */
    public static int ERROR_FILE_NOT_EXISTS = 1;
    public static int ERROR_FILE_TOO_LARGE = 2;
    public static int ERROR_DB_NOT_OPEN = 3;
    public static int ERROR_DB_INSERT = 4;
    public static int ERROR_FILE_READ = 5;
    public static int ERROR_FILE_WRITE = 6;
    public static int SAVE_FILE_OK = 0;
    /**
     * Byte limit that addFileToArchives checks against the count the input stream reports as
     * available; a larger file is rejected with ERROR_FILE_TOO_LARGE before any row is written.
     */
    public static int MAX_FILE_SIZE = 20485760;
    /**
     * 2*1024*1024 = 2,097,152 bytes.
     */
    public static int MIN_VACUUM_SIZE = 2*1024*1024;

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private DatabaseUtils(){}// 不允许新建实例

    /**
     * Set by getDb before the open is attempted and reset to empty by clearAll; setArchivesName
     * stores it as archivesID, and getArchiveStruct reports it as the archive file.
     */
    private String dbFileName = "";//当前打开的档案文件名
    /**
     * null whenever no archive is open; most methods test for this first and return an empty or
     * neutral result.
     */
    private SQLiteDatabase db = null;// 数据库的连接对象
    //成员方法
    public Bitmap getImageByID(int itemID){
        // Returns null when no db is open, when no content row matches, or when an exception
        // occurs (it is printed and not rethrown); otherwise it decodes the first matching blob.
        if (db == null) return null;
        Bitmap bitmap = null;
        String sSql = "select Item from ItemContents where ItemID="+itemID;
        try {
            Cursor cursor = db.rawQuery(sSql,null);
            if (cursor.moveToNext()) {
                byte[] image=cursor.getBlob(0);
                // decodeByteArray gives null for bytes that are not a decodable image, so a
                // non-image item also yields null.
                bitmap = BitmapFactory.decodeByteArray(image, 0,image.length);
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return bitmap;
    }

    //弹出对话框选择保存位置，将档案内的内容保存到所选目录
    public void saveFileDialog(int itemID, final String fileName, final int itemType, final Context context){
        // Each of the three folder rows builds the path "<public folder>/fileName", saves the item
        // there and closes the dialog. For example, fileName "a.jpg" with the Downloads row
        // becomes "<Downloads path>/a.jpg".
        final AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setIcon(R.drawable.ic_file_download_black_24dp);
        alert.setTitle("选择保存的位置");
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_select_directory,null);
        alert.setView(view);

        LinearLayout linLayout;
        linLayout = view.findViewById(R.id.lineDownload);
        linLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + fileName;
                // itemID is not declared final but is never reassigned, so the anonymous listener
                // may capture it as effectively final.
                saveFileToSelectPath(itemID, path, itemType, context);
                alert.dismiss();
            }
        });

        linLayout = view.findViewById(R.id.lineCamera);
        linLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + File.separator + fileName;
                saveFileToSelectPath(itemID, path, itemType, context);
                alert.dismiss();
            }
        });

        linLayout = view.findViewById(R.id.lineVideo);
        linLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath() + File.separator + fileName;
                saveFileToSelectPath(itemID, path, itemType, context);
                alert.dismiss();
            }
        });

        // The listener is empty; the AlertDialog closes itself when one of its buttons is pressed.
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert.show();
    }

    private void saveFileToSelectPath(final int itemID, final String fileName, final int itemType, final Context context) {
        // The user is told only about success; every error code from saveToOtherFile is dropped
        // here without a message.
        int resultID = saveToOtherFile(itemID,fileName,itemType);
        if (resultID == DatabaseUtils.SAVE_FILE_OK){
            Toast.makeText(context, "文件保存到" + fileName + "成功", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The first query only checks that a content row exists. Text and password items are then read
     * again as a string and written as UTF-8, and every other type is written as its raw blob. If
     * no row matches, nothing is written and SAVE_FILE_OK is still returned.
     */
    public int saveToOtherFile(int itemID, String fileName, int itemType){
        int resultID;

        resultID = DatabaseUtils.SAVE_FILE_OK;
        if (db == null) return DatabaseUtils.ERROR_DB_NOT_OPEN;

        String sSql = "select Item from ItemContents where ItemID="+itemID;
        try {
            Cursor cursor = db.rawQuery(sSql,null);
            if (cursor.moveToNext()) {
                if ((itemType == MyApplication.ITEM_TYPE_TEXT)||(itemType == MyApplication.ITEM_TYPE_PASS)){//文本类型按UTF-8写文件
                    String content = getTextDataByID(itemID);
                    // When fileName is null the text branch writes nothing and keeps SAVE_FILE_OK.
                    // In the binary branch, new FileOutputStream(null) throws
                    // NullPointerException, which the catch turns into ERROR_FILE_WRITE.
                    if (fileName != null){
                        // try-with-resources closes the writer and the streams beneath it even
                        // when write throws.
                        try (BufferedWriter fout = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), Charset.forName("UTF-8")))) {
                            fout.write( content);
                            fout.flush();
                        }catch (Exception e) {
                            e.printStackTrace();
                            resultID = DatabaseUtils.ERROR_FILE_WRITE;
                        }
                    }
                }else {//二进制文件写文件
                    byte[] buffer=cursor.getBlob(0);
                    try (FileOutputStream outStream = new FileOutputStream(fileName)) {
                        outStream.write(buffer);
                    } catch (Exception e) {
                        e.printStackTrace();
                        resultID = DatabaseUtils.ERROR_FILE_WRITE;
                    }

                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
            // Only SQLiteException from the query or cursor is mapped to ERROR_FILE_READ; write
            // failures are handled by the inner catches.
            resultID = DatabaseUtils.ERROR_FILE_READ;
        }
        return resultID;
    }
    //保存到临时目录
    public int saveToTempFile(int itemID, String fileName){
        // Passing ITEM_TYPE_FILE forces the raw-blob branch, so even a text item is written as its
        // stored bytes. The path is registered as a temp file only when the write succeeds.
        int resultID = DatabaseUtils.SAVE_FILE_OK;
        if (db == null) return DatabaseUtils.ERROR_DB_NOT_OPEN;
        resultID = saveToOtherFile(itemID,fileName,MyApplication.ITEM_TYPE_FILE);
        if (resultID == DatabaseUtils.SAVE_FILE_OK){
            MyApplication.addOneTempFile(fileName);
        }
        return resultID;
    }

    //取文本档案里的文本
    public String getTextDataByID(int itemID){
        // Returns "" when no db is open, when no row matches or when the query fails.
        if (db == null) return "";
        String sData = "";
        String sSql = "select Item from ItemContents where ItemID="+itemID;
        try {
            Cursor cursor = db.rawQuery(sSql,null);
            if (cursor.moveToNext()) {
                try {//按文本读取失败时，改按Blob读取并以UTF-8解码
                     sData = cursor.getString(0);
                }catch (Exception e){
                    try {
                        byte[] bytes = cursor.getBlob(0);
                        // UTF-8 is a charset every Java platform must support, so this catch is
                        // not expected to run.
                        sData = new String(bytes,"utf-8");
                    }catch (UnsupportedEncodingException ueE){
                        ueE.printStackTrace();
                    }

                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return sData;
    }

    //从表中取得当前项目的Image
    public String getItemImageByID(int itemID){
        // Reads the ItemImage text from the metadata row; the result is "" when no db is open or
        // when no row matches.
        if (db == null) return "";
        String sData = "";
        String sSql = "select ItemImage from ItemLists where ItemID="+itemID;
        try {
            Cursor cursor = db.rawQuery(sSql,null);
            if (cursor.moveToNext()) {
                sData = cursor.getString(0);
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return sData;
    }

    //修改文本档案里的文本
    public void editTextDataByID(int itemID, String sData, String sImageStr){
        // These are three separate statements with no transaction around them. sData must be
        // non-null because its length is read below. ItemSize becomes sData.length(), which counts
        // UTF-16 chars: "你好" gives 2.
        if (db == null) return;
        ContentValues values = new ContentValues();

        String whereClause = "ItemID = ?";
        String[] whereArgs = { "" + itemID };

        // Only the Item column changes; ItemIndex and Remark on the content row keep their values.
        values.put("Item",sData);
        db.update("ItemContents",values,whereClause,whereArgs);

        // The archive-level LastTime is bumped before the item's own row is updated.
        setArchiveLastTime();
        //更新项目列表中的大小、图片和修改时间
        String sSql = "update ItemLists set ItemSize=" + sData.length() +",ItemImage=?,LastTime='" + MyApplication.getCurrentDateTime()+"' where ItemID=" + itemID;
        // The image string is passed as a bound argument, while the size, time and ID are placed
        // directly in the SQL text.
        db.execSQL(sSql, new Object[]{sImageStr});
    }

    //修改档案项目的imageStr
    public void editTextImageByID(int itemID, String sImageStr){
        // Same metadata update as editTextDataByID but without touching content or ItemSize.
        if (db == null) return;
        setArchiveLastTime();
        //更新项目列表中的图片和修改时间
        String sSql = "update ItemLists set ItemImage=?,LastTime='" + MyApplication.getCurrentDateTime()+"' where ItemID=" + itemID;
        db.execSQL(sSql, new Object[]{sImageStr});
    }

    //改变文件名
    public void editArchivesFileName(String newName, int ItemID){
        // Only ItemName changes; the item's own LastTime stays as it was, and the archive's
        // LastTime is bumped afterwards.
        if (db == null) return;
        String sSql = "update ItemLists set ItemName=? where ItemID=" + ItemID;
        db.execSQL(sSql, new Object[]{newName});
        setArchiveLastTime();
    }

    //删除档案
    public void deleteArchivesFile(int itemID){
        // The rows in both tables and the LastTime bump commit together. On SQLiteException,
        // setTransactionSuccessful is skipped, so endTransaction rolls all of it back and the
        // error is only printed. An ID that does not exist removes zero rows and still updates
        // LastTime.
        if (db == null) return;
        db.beginTransaction();
        try{
            String sSql = "delete from ItemLists where ItemID=" + itemID;
            db.execSQL(sSql);
            sSql = "delete from ItemContents where ItemID=" + itemID;
            db.execSQL(sSql);
            setArchiveLastTime();
            db.setTransactionSuccessful();
        }catch (SQLiteException e){
            e.printStackTrace();
        }finally {
            db.endTransaction();
        }
    }

    //添加一个文本档案
    public int addTextToArchives(String fileName, String contentStr, String imageStr, int itemType ){
        int result = DatabaseUtils.SAVE_FILE_OK;
        if (db == null) return DatabaseUtils.ERROR_DB_NOT_OPEN;

        // Example: "notes" becomes "notes.txt", or "notes.pass" for a password item.
        String fullFileName = fileName+".txt";
        if (itemType == MyApplication.ITEM_TYPE_PASS){
            fullFileName = fileName+".pass";
        }

        // Any path that does not reach setTransactionSuccessful, whether an insert failure or an
        // exception, lets endTransaction roll back the ItemLists row too.
        db.beginTransaction();
        try {
            //先插入表ItemLists
            String sSql = "insert into ItemLists (ItemID,ParentID,CreateTime,LastTime,ItemName,ItemType,ItemImage,ItemEncrypt,ItemSize,Remark) Values (NULL,-1,'"
                    +  MyApplication.getCurrentDateTime () + "','" + MyApplication.getCurrentDateTime () + "',?," + itemType + ",?,0," + contentStr.length() +",'')";
            // ItemID NULL lets SQLite assign the next rowid. ParentID is -1, ItemEncrypt is 0 and
            // ItemSize is the char count of contentStr; the name and image are bound.
            db.execSQL(sSql, new Object[]{fullFileName, imageStr});
            //再插入表ItemContents
            Cursor cursor;
            // If the rowid query fails or returns no row, the content row is written under ItemID
            // 1.
            int lastId = 1;
            try {
                // The query returns one row per ItemLists row, each holding this connection's last
                // inserted rowid, so reading only the first row gives the ID just created.
                cursor = db.rawQuery("select last_insert_rowid() from ItemLists",null);
                if (cursor.moveToNext()){
                    lastId = cursor.getInt(0);
                }
                cursor.close();
            } catch (SQLiteException e){
                e.printStackTrace();
            }
            ContentValues values = new ContentValues();
            values.put("ItemID",lastId );
            values.put("ItemIndex",1);
            values.put("Item",contentStr);
            values.put("Remark","");
            // insert returns -1 on failure, and this check also treats 0 as failure; either way
            // the transaction is left unmarked and rolls back.
            if (db.insert("ItemContents",null,values) <= 0){
                result = DatabaseUtils.ERROR_DB_INSERT;
            }else{
                setArchiveLastTime();
                db.setTransactionSuccessful();
            }
        }catch (SQLiteException e){
            e.printStackTrace();
            result = DatabaseUtils.ERROR_DB_INSERT;
        }finally {
            db.endTransaction();
        }
        return result;
    }

    //添加一个二进制文件 filename：完整的文件名
    public int addFileToArchives(String fileName){
        // Returns ERROR_DB_NOT_OPEN, ERROR_FILE_NOT_EXISTS, ERROR_FILE_TOO_LARGE, ERROR_FILE_READ
        // for IO exceptions, ERROR_DB_INSERT for SQLite failures, or SAVE_FILE_OK.
        int result = DatabaseUtils.SAVE_FILE_OK;
        if (db == null) return DatabaseUtils.ERROR_DB_NOT_OPEN;

        File file = new File(fileName);
        if (!file.exists()) return DatabaseUtils.ERROR_FILE_NOT_EXISTS;
        try {
            FileInputStream fin = new FileInputStream(file);
            // This count serves as the stored ItemSize and as the size of the read buffer.
            int length = fin.available();
            if (length > DatabaseUtils.MAX_FILE_SIZE){
                fin.close();
                return DatabaseUtils.ERROR_FILE_TOO_LARGE;
            }
            String imageStr = "";
            // Only image items get a thumbnail string, built from the file with the value 64;
            // every other type stores "".
            if (MyApplication.checkItemType(fileName) == MyApplication.ITEM_TYPE_IMAGE){
                imageStr = MyApplication.compressImageAndEncode(fileName,64 );
            }
            String title = file.getName();
            // A file with the app's temporary photo name is stored under a newly generated photo
            // name instead.
            if (title.equals(MyApplication.TEMP_PHOTO_FILE_NAME)){
                title = MyApplication.getNewPhotoFileName();
            }
            db.beginTransaction();
            try {
                //先插入表ItemLists
                String sSql = "insert into ItemLists (ItemID,ParentID,CreateTime,LastTime,ItemName,ItemType,ItemImage,ItemEncrypt,ItemSize,Remark) Values (NULL,-1,'"
                        +  MyApplication.getCurrentDateTime () + "','" + MyApplication.getCurrentDateTime () + "',?," + MyApplication.checkItemType(fileName) + ",?,0," + length +",'')";
                // ItemType comes from checkItemType on the path, the same call used to decide on
                // the thumbnail.
                db.execSQL(sSql, new Object[]{title, imageStr});
                //再插入表ItemContents
                Cursor cursor;
                int lastId = 1;
                try {
                    cursor = db.rawQuery("select last_insert_rowid() from ItemLists",null);
                    if (cursor.moveToNext()){
                        lastId = cursor.getInt(0);
                    }
                    cursor.close();
                } catch (SQLiteException e){
                    e.printStackTrace();
                }
                // The whole file is read into one array and stored as a single ItemContents row
                // with ItemIndex 1.
                byte[] data = new byte[length];
                fin.read(data);
                // fin is closed again in finally; closing an already closed FileInputStream has no
                // effect.
                fin.close();
                ContentValues values = new ContentValues();
                values.put("ItemID",lastId);
                values.put("ItemIndex",1);//二进制文件只有一项
                values.put("Item",data);
                values.put("Remark","");
                if (db.insert("ItemContents",null,values)<=0){
                    result = DatabaseUtils.ERROR_DB_INSERT;
                }else {
                    setArchiveLastTime();
                    db.setTransactionSuccessful();
                }
            }catch (SQLiteException e){
                e.printStackTrace();
                result = DatabaseUtils.ERROR_DB_INSERT;
            }finally {
                db.endTransaction();
                fin.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = DatabaseUtils.ERROR_FILE_READ;
        }
        return result;
    }

    //取档案内所有项目列表
    public void getArchivesFileList(List<ArchivesFileStruct> sList){
        // The list is cleared first, so the caller gets an empty list when no db is open. Rows
        // come newest ItemID first.
        sList.clear();
        if (db == null) return;
        try{
            Cursor cursor = db.rawQuery("select * from ItemLists order by ItemID desc",null);
            while(cursor.moveToNext()){
                ArchivesFileStruct temp = new ArchivesFileStruct();
                // The indexes follow the column order used by the inserts: 0 ItemID, 3 LastTime, 4
                // ItemName, 5 ItemType, 6 ItemImage, 8 ItemSize. The shown date is therefore
                // LastTime, not CreateTime.
                temp.setFileID(cursor.getInt(0));
                temp.setFileName(cursor.getString(4));
                temp.setFileDate(MyApplication.strToDateTime(cursor.getString(3)));
                temp.setFileType(cursor.getInt(5));
                temp.setItemImageStr(cursor.getString(6));
                temp.setFileSize(cursor.getInt(8));
                sList.add(temp);
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
    }

    //取名称中包含condition的项目列表
    public void getArchiveFileListByCondition(String condition, List<ArchivesFileStruct> sList){
        // The condition is bound inside %…%, so "pic" matches "mypic.jpg", and % or _ typed by the
        // user act as SQL wildcards. SQLite's LIKE ignores case for ASCII letters by default.
        sList.clear();
        if (db == null) return;
        String sSql = "select * from ItemLists where ItemName like ? order by itemid desc";
        try{
            Cursor cursor = db.rawQuery(sSql,new String[]{"%"+condition+"%"});
            while(cursor.moveToNext()){
                ArchivesFileStruct temp = new ArchivesFileStruct();
                temp.setFileID(cursor.getInt(0));
                temp.setFileName(cursor.getString(4));
                temp.setFileDate(MyApplication.strToDateTime(cursor.getString(3)));
                temp.setFileType(cursor.getInt(5));
                temp.setItemImageStr(cursor.getString(6));
                temp.setFileSize(cursor.getInt(8));
                sList.add(temp);
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
    }

    //取archives的name
    public String getArchivesName(){
        // There is no db null check: with no archive open, the call throws NullPointerException,
        // which is not caught. Only the first row is read, and the result is "" when there is
        // none.
        String sData = "";
        try {
            Cursor cursor = db.rawQuery("select archivesname from archivesInfo", null);
            while (cursor.moveToNext()) {
                sData = cursor.getString(0);
                break;
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return sData;
    }

    //返回当前组织的结构
    public ArchivesStruct getArchiveStruct(){
        // Fields come from the first archivesInfo row; when the table is empty they keep their
        // defaults and only the item count is set. Like getArchivesName, it needs an open db.
        ArchivesStruct archive = new ArchivesStruct();
        try {
            Cursor cursor = db.rawQuery("select archivesname,ItemImage,needSyn,LastTime from archivesInfo", null);
            while (cursor.moveToNext()) {
                archive.setArchivesName(cursor.getString(0));
                archive.setArchivesFile(getDbFileName());
                archive.setImageSrc(cursor.getString(1));
                archive.setNeedSyn(cursor.getInt(2));
                archive.setArchivesDate(MyApplication.strToDateTime(cursor.getString(3)));
                break;
            }
            cursor.close();
            archive.setArchiveCount(getArchiveItemsCount());
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return  archive;
    }

    //取档案内的最后更新时间
    public Date getArchiveLasttime(){
        // Fallback date returned when archivesInfo has no row or the query fails.
        Date ret = MyApplication.strToDateTime("2010-01-01 01:01:01");
        try {
            Cursor cursor = db.rawQuery("select LastTime from archivesInfo", null);
            while (cursor.moveToNext()) {
                ret = MyApplication.strToDateTime(cursor.getString(0));
                break;
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return ret;
    }

    //取档案内总的记录数
    public int getArchiveItemsCount(){
        // Stays 0 if the count query throws SQLiteException.
        int count = 0;
        try {
            Cursor cursor = db.rawQuery("select count(*) from ItemLists", null);
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
                break;
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return count;
    }

    //设置默认档案的名称
    public void setArchivesName(String archivesName ){
        // Blank names are ignored, and a null name throws at trim(). When archivesInfo is empty,
        // its one row is inserted with archivesID set to dbFileName and needSyn 1; otherwise the
        // name and LastTime are updated on every row.
        if (db == null) return;
        if (archivesName.trim().isEmpty()) return;

        String editDate= MyApplication.getCurrentDateTime();
        //先看数据库是否已存在档案信息
        Cursor cursor = db.rawQuery("select count(*) from archivesInfo",null);
        String sSql = "insert into archivesInfo " +
                "(archivesID,archivesname,ItemImage,needSyn,LastTime,remark) " +
                "values (?,?,'',1,'" + editDate + "','')";
        Object[] bindArgs = { dbFileName, archivesName };
        // count(*) always yields exactly one row, so this loop runs once and only chooses between
        // insert and update.
        while (cursor.moveToNext()){
            int count = cursor.getInt(0);
            if (count > 0){
                sSql = "update archivesInfo set archivesname=?,LastTime='" + editDate + "'";
                bindArgs = new Object[]{ archivesName };
            }
            break;
        }
        cursor.close();
        db.execSQL(sSql, bindArgs);
    }

    //设置档案的图片
    public void setArchivesImage(String itemImage){
        if (db == null) return;
        String editDate= MyApplication.getCurrentDateTime();
        //先看数据库是否已存在档案信息
        Cursor cursor = db.rawQuery("select count(*) from archivesInfo",null);
        // When archivesInfo has no row, no statement is run, so the image is only stored on an
        // existing row and no row is created.
        String sSql = "select count(*) from archivesInfo";
        // bindArgs stays null unless a row exists, and that null skips execSQL, so the initial
        // sSql is never executed.
        Object[] bindArgs = null;
        while (cursor.moveToNext()){
            int count = cursor.getInt(0);
            if (count > 0){
                sSql = "update archivesInfo set ItemImage=?,LastTime='" + editDate + "'";
                bindArgs = new Object[]{ itemImage };
            }
            break;
        }
        cursor.close();
        if (bindArgs != null){
            db.execSQL(sSql, bindArgs);
        }
    }

    //设置档案的修改时间
    public void setArchiveLastTime(){
        // There is no db check. Every archivesInfo row is updated, and when called inside the add
        // or delete transactions this update commits or rolls back with them.
        String sSql = "update archivesInfo set LastTime='" + MyApplication.getCurrentDateTime() + "'";
        db.execSQL(sSql);
    }

    //将档案放入回收站
    public void setArchiveToTrash(){
        // needSyn 2 marks the archive as trashed.
        String sSql = "update archivesInfo set needSyn=2";
        db.execSQL(sSql);
    }

    //将档案从回收站恢复
    public void setArchiveRestore(){
        // needSyn returns to 1, the same value setArchivesName gives a new info row.
        String sSql = "update archivesInfo set needSyn=1";
        db.execSQL(sSql);
    }
    public void vacuumDB(){
        if (db == null) return;
        // VACUUM rebuilds the database file, and SQLite refuses to run it while a transaction is
        // open on the connection.
        db.execSQL("vacuum;");
    }

    //清除全部的对象引用
    public void clearAll(){
        // After this, each method that checks db returns early until getDb succeeds again.
        if (db != null){
            db.close();
        }
        db = null;
        dbFileName = "";
    }

    /**
     * 取得实例的方法
     */
    public static DatabaseUtils getInstance() {
        if (instance == null) {
            instance = new DatabaseUtils();
        }
        return instance;
    }

    //打开指定的档案数据库，失败时清除全部引用
    public SQLiteDatabase getDb(String fileName, String password) {

        // The previous archive is closed before the new open is tried, so a failed open leaves no
        // archive open rather than the old one.
        clearAll();
        setDbFileName(fileName);//先保存文件名

        DatabaseHelper helper = new DatabaseHelper(MyApplication.getContext(),
                fileName, null,
                1,
                false);
        try {
            // The password is the SQLCipher key. A wrong key or an unreadable file raises
            // SQLiteException, and clearAll then makes this method return null with dbFileName
            // reset to "".
            db = helper.getReadableDatabase(password);
        }catch (SQLiteException e){
            clearAll();
        }
        return db;
    }

    /**
     * Replaces the connection without closing the previous one and without changing dbFileName.
     */
    public void setDb(SQLiteDatabase db) {
        this.db = db;
    }

    public String getDbFileName() {
        return dbFileName;
    }

    public void setDbFileName(String dbFileName) {
        this.dbFileName = dbFileName;
    }
}
