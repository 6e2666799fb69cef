package com.milenor.www.mysafe.commonUtils;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper  extends SQLiteOpenHelper {
	/// <summary>保存一个存档的数据库信息，创建一个新的存档数据库时向该表中插入一条记录
	/// </summary>
	/// <remark>@"CREATE TABLE archivesInfo ( \"			
	/// @"	archivesID		TEXT NOT NULL PRIMARY KEY, \"		
	/// @"	archivesname	TEXT NOT NULL,\"				///存档名称
	/// @"   ItemImage      TEXT,\"					        ///存档图标
	/// @"   needSyn        INTEGER NOT NULL,\"			///存档是否需要同步
	/// @"   lastTime       TIMESTAMP NOT NULL, \"        ///上次操作时间
	/// @"	remark			TEXT )" ;
	/// 
	/// </remark>
	private final String createDB1 = 
	"CREATE TABLE archivesInfo (  " + 
	"\tarchivesID\t\tTEXT NOT NULL PRIMARY KEY, " + 
	"\tarchivesname\tTEXT NOT NULL," +
	"    ItemImage      TEXT," +	
	"    needSyn        INTEGER NOT NULL," +		
	"    lastTime       TIMESTAMP NOT NULL, " +    
	"\tremark\t\t\tTEXT )" ;
	
	/// <summary>清单表
	/// </summary>
	/// <remark>@"CREATE TABLE ItemLists ( \"			
	/// @"   ItemID 		INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,  \"	
	/// @"	ParentID 		INTEGER NOT NULL,  \"			    ///父项ID
	/// @"	CreateTime 	TIMESTAMP NOT NULL, \"			///创建时间
	/// @"	LastTime 		TIMESTAMP NOT NULL, \"			///上次修改时间
	/// @"	ItemName 		TEXT NOT NULL,  \"				    ///清单名称
	/// @"	ItemType 		INTEGER NOT NULL DEFAULT (0),\"	///项目类型，文件夹、文件
	/// @"	ItemImage		TEXT,  \"				        ///项目图标
	/// @"   ItemEncrypt   INTEGER NOT NULL DEFAULT (0),\"  ///项目是否加密
	/// @"   ItemSize      INTEGER,  \"				        ///项目大小，以字节为单位
	/// @"	Remark 		TEXT )" ;
	/// </remark>
	private final String createDB2 = 
	"CREATE TABLE ItemLists ( " + 
	"    ItemID \t\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,  " +
	"   ParentID \t\tINTEGER NOT NULL,  " +              
	"   CreateTime \tTIMESTAMP NOT NULL, " +           
	"    LastTime \t\tTIMESTAMP NOT NULL, " +           
	"    ItemName \t\tTEXT NOT NULL,  " +                  
	"   ItemType \t\tINTEGER NOT NULL DEFAULT (0)," +   
	"     ItemImage\t\tTEXT,  " +                         
	"   ItemEncrypt   INTEGER NOT NULL DEFAULT (0)," +     
	"     ItemSize      INTEGER,  " +                         
	"   Remark \t\tTEXT )" ;
	
	/// <summary>内容表
	/// </summary>
	/// <remark>@"CREATE TABLE ItemContents ( \"			
	/// @"   ItemID 		INTEGER NOT NULL,  \"			    ///项目ID
	/// @"   ItemIndex     INTEGER NOT NULL DEFAULT(1),\"    ///块序号
	/// @"	Item 			BLOB,  \"			        	///项目内容
	/// @"	Remark 		TEXT )" ;
	/// </remark>
	private final String createDB3 = 
	"CREATE TABLE ItemContents ( " +                      
	"    ItemID \t\tINTEGER NOT NULL,  " +       
	"   ItemIndex     INTEGER NOT NULL DEFAULT(1)," +  
	"     Item \t\t\tBLOB,  " +                  
	"   Remark \t\tTEXT )" ;    
	
	/// <summary>内容表，建立索引
	/// </summary>
	/// <remark>@"Create Index ItemContents_index On ItemContents(ItemID, ItemIndex)" ;
	/// </remark>
	private final String createDB4 =
	"Create Index ItemContents_index On ItemContents(ItemID, ItemIndex)" ;

	private boolean wantCreateDB = true;
	public DatabaseHelper(Context context, String name,
			net.sqlcipher.database.SQLiteDatabase.CursorFactory factory,
			int version, boolean initCreate) {
		super(context, name, factory, version);
		wantCreateDB = initCreate;
	}

	//当数据库第一次被创建时执行，例如第一次调用getReadableDatabase()、getWritableDatabase()的时候
	@Override
	public void onCreate(SQLiteDatabase db) {
		if(wantCreateDB)	// 执行创建库操作
		{
			db.execSQL(createDB1);			
			db.execSQL(createDB2);
			db.execSQL(createDB3);
			db.execSQL(createDB4);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	

}
