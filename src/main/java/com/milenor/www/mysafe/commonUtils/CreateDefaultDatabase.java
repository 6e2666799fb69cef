/*
 * Creates a new archive database, naming its file with an archive ID plus ".dat" and opening it
 * with the given password. It then hands the database, file name, archive name and image to the
 * DatabaseUtils singleton.
 */
package com.milenor.www.mysafe.commonUtils;

import android.content.Context;

//创建一个默认的数据库
public class CreateDefaultDatabase {

	/**
	 * The default archive takes a fixed name and image.
	 */
	public static void createDefauleDatebase(Context contex, String password){
		String archivesName = "我的密码";
		String image = "password";
		createOneDatabase(contex, password, archivesName, image);
	}
	
	public static void createOneDatabase(Context contex, String password, 
			String archivesName, String image){
		
		DatabaseHelper helper;
		String fileName;
		String archivesUID = MyApplication.getArchivesID();
		fileName  = archivesUID + ".dat";
		// Passing true lets onCreate build the tables when the file is new; the schema version is
		// 1.
		helper = new DatabaseHelper(contex, fileName, null, 1,true);
		DatabaseUtils.getInstance().setDb(helper.getWritableDatabase(password));
		DatabaseUtils.getInstance().setDbFileName(fileName);
		DatabaseUtils.getInstance().setArchivesName(archivesName);
		DatabaseUtils.getInstance().setArchivesImage(image);
		// Runs only after the new database and its details are set on the singleton.
		DatabaseUtils.getInstance().clearAll();
	}
}
