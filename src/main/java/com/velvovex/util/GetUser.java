/*
 * Reads address, phone, image and Bluetooth-name fields from the local "user" table. Every getter
 * reruns the full query and returns one field, taken from the last row. On an empty table the
 * fields keep their earlier values, null before any row has been read.
 */
package com.velvovex.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvovex.db.DbHelper;

public class GetUser {
	
	/**
	 * 获取用户
	 */
	
	private String phone;//电话号码
	private String img;//头像
	private String city;//市
	private String area;//地区
	private String village;//小区
	private String building;//楼号
	private String unit;//单元
	private String bluetooth_name;//蓝牙名称
	
	public String getPhone(Context context)
	{
		sqlite(context);
		return phone;
	}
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
	public String getBluetooth_name(Context context)
	{
		sqlite(context);
		return bluetooth_name;
	}

	public String getImg(Context context)
	{
		sqlite(context);
		return img;
	}
	/**
	 * The value set here lasts only until the next getter call, because every getter rereads img
	 * from the table.
	 */
	public void setImg(String img)
	{
		this.img=img;
	}
	
	/**
	 * Reads only the columns this class exposes and closes the cursor and database afterwards.
	 */
	private void sqlite(Context context)
	{
		DbHelper dbHelper=new DbHelper(context, "qingniu", null, 1);
		SQLiteDatabase dbwrite=dbHelper.getReadableDatabase();
		String sql="select * from user";
		Cursor cursor=dbwrite.rawQuery(sql, null);
		while(cursor.moveToNext())
		{
			
			city=cursor.getString(cursor.getColumnIndex("city"));
			area=cursor.getString(cursor.getColumnIndex("area"));
			village=cursor.getString(cursor.getColumnIndex("village"));
			building=cursor.getString(cursor.getColumnIndex("building"));
			unit=cursor.getString(cursor.getColumnIndex("unit"));
			bluetooth_name=cursor.getString(cursor.getColumnIndex("bluetooth_name"));
			phone=cursor.getString(cursor.getColumnIndex("phone"));
			img=cursor.getString(cursor.getColumnIndex("img"));
		}
		cursor.close();
		dbwrite.close();
	}
}
