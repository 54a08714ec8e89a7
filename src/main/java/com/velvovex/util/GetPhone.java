/*
 * Reads the stored user's details from the local "user" table. Every getter reruns the full query
 * through sqlite and then returns one field. Each row overwrites the fields, so the values
 * returned come from the last row. An empty table leaves the fields unchanged: null or 0 on the
 * first call, or the values from an earlier query.
 */
package com.velvovex.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvovex.db.DbHelper;

public class GetPhone {
	
	/**
	 * 获取用户
	 */
	
	private int falg;
	public int getFalg(Context context)
	{
		sqlite(context);
		return falg;
	}
		private String name;
	public String getName(Context context)
	{
		sqlite(context);
		return name;
	}
	private String phone;//电话号码
	private String pass;//密码
	private String city;//市
	private String area;//地区
	private String village;//小区
	private String building;//楼号
	private String unit;//单元
	private String card_num;//标识号
	private String bluetooth_name;//蓝牙名称
	private int status;//审核状态
	
	public String getCity(Context context)
	{
		sqlite(context);
		return city;
	}
	public String getArea(Context context)
	{
		sqlite(context);
		return area;
	}
	public String getVillage(Context context)
	{
		sqlite(context);
		return village;
	}
	public String getBuilding(Context context)
	{
		sqlite(context);
		return building;
	}
	public String getUnit(Context context)
	{
		sqlite(context);
		return unit;
	}
	public String getCard_num(Context context)
	{
		sqlite(context);
		return card_num;
	}
	
	public String getBluetooth_name(Context context)
	{
		sqlite(context);
		return bluetooth_name;
	}
	public String getPhone(Context context)
	{
		sqlite(context);
		return phone;
	}
	public String getPass(Context context)
	{
		sqlite(context);
		return pass;
	}
	public int getStatus(Context context)
	{
		sqlite(context);
		return status;
	}
	/**
	 * Opens the database named "qingniu" at version 1 through DbHelper, reads all rows, and closes
	 * both the cursor and the database before returning.
	 */
	private void sqlite(Context context)
	{
		DbHelper dbHelper=new DbHelper(context, "qingniu", null, 1);
		SQLiteDatabase dbwrite=dbHelper.getReadableDatabase();
		String sql="select * from user";
		Cursor cursor=dbwrite.rawQuery(sql, null);
		// getColumnIndex gives -1 for a column the table lacks, and reading index -1 throws, so
		// every column named here must exist.
		while(cursor.moveToNext())
		{
			phone=cursor.getString(cursor.getColumnIndex("phone"));
			pass=cursor.getString(cursor.getColumnIndex("password"));
			city=cursor.getString(cursor.getColumnIndex("city"));
			area=cursor.getString(cursor.getColumnIndex("area"));
			village=cursor.getString(cursor.getColumnIndex("village"));
			building=cursor.getString(cursor.getColumnIndex("building"));
			unit=cursor.getString(cursor.getColumnIndex("unit"));
			bluetooth_name=cursor.getString(cursor.getColumnIndex("bluetooth_name"));
			card_num=cursor.getString(cursor.getColumnIndex("card_num"));
			status=cursor.getInt(cursor.getColumnIndex("status"));
			name=cursor.getString(cursor.getColumnIndex("name"));
			falg=cursor.getInt(cursor.getColumnIndex("falg"));
			
		}
		cursor.close();
		dbwrite.close();
	}
}
