/*
 * Keeps failed event requests as rows of the requests table and hands them back oldest first.
 * getInstance lazily creates one shared instance. Its constructor builds the static helper, which
 * the static dump also uses, so getInstance has to run before dump. enqueue inserts a RetryData
 * without its id; dequeue reads the lowest id through fetchOldest and then deletes that row. Both
 * run under the instance lock. MAX_RETRY_COUNT is exposed for callers and is not checked within
 * this class.
 */
package jp.zenvanex.omotenashi;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** 
 * イベントリクエストの送信に失敗した場合、
 * リトライするためのキューと格納先DBを管理します。
 */
class RetryQueue {
    
	/** テーブル名 */
	private static final String TABLE_NAME = "requests";
        
	/** 最大リトライ回数 */
	public static final int MAX_RETRY_COUNT = 5;
	
	/** ヘルパー */
	private static RetryQueueOpenHelper helper;

	/** 唯一のインスタンス */
	private static RetryQueue singleton = null;
	
	/** コンストラクタ */
	private RetryQueue() {
		// helper is static, so one helper and its database are kept and reused for the life of the
		// class.
		if (helper == null) {
			helper = new RetryQueueOpenHelper();
		}
	}

	/** 唯一のインスタンスを取得 */
	synchronized public static RetryQueue getInstance() {
		if (singleton == null) {
			singleton = new RetryQueue();
		}

		return singleton;
	}

	/** 再送対象となるイベントリクエストを SQLite に書き出します。 */
	public synchronized boolean enqueue (RetryData data) {
		ContentValues val = new ContentValues();
		val.put("url", data.url);
		val.put("event_date", data.event_date);
		val.put("body", data.body);
		val.put("count", data.count);
        
        // 追記
        SQLiteDatabase db = helper.getWritableDatabase();
        // insert returns the new row id, or -1 on failure; autoincrement ids start at 1, so the
        // result below is true only for a stored row.
        long numAffected = db.insert(TABLE_NAME, null, val);

		OmoteLog.d ("エンキューされました。");

		// Logs the whole table after every insert.
		dump();
		
		return numAffected > 0;
	}

	/** 一番古いエントリを取り出します。 */
	public synchronized RetryData dequeue () {
		boolean cursorOpened = false;
		Cursor cursor = null;
		RetryData data = null;
		
        try {
        	SQLiteDatabase db = helper.getWritableDatabase();
        	
        	// An empty table returns null before any fetch is attempted.
        	if (this.count() <= 0)
        		return null;
        	
        	// Reading and deleting happen inside this synchronized method of the single instance,
        	// so two callers cannot both receive the same row.
        	data = fetchOldest(db);
        	
        	if (data != null) {
            	// フェッチが無事に完了したのでもとレコードを消す。
        		long id = data.id;
            	delete(db, id);
        	}
        }
        finally {
            if (cursorOpened) {
                cursor.close();
            }
        }

		return data;
	}
	
	/** SQLite の中身を表示します。 */
	public static void dump () {
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = helper.getReadableDatabase();

			// All columns of all rows, in the database's default order.
			cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
			while(cursor.moveToNext()) {
				long rowId = cursor.getLong(cursor.getColumnIndex("id"));
				String url = cursor.getString(cursor.getColumnIndex("url"));
				long event_date = cursor.getLong(cursor.getColumnIndex("event_date"));
				String body = cursor.getString(cursor.getColumnIndex("body"));
				int count = cursor.getInt(cursor.getColumnIndex("count"));
                OmoteLog.i("id: %d, url: %s, event_date: %s, count: %d, body: %s",
                                rowId, url, event_date, count, body);
            }
		} finally {
			if(cursor != null) cursor.close();
		}
	}
	
	/** 現在のレコード数を取得 */
	public long count () {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "select count(*) from " + TABLE_NAME;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, null);
			// count(*) yields exactly one row, so moving to the last row lands on it.
			cursor.moveToLast();
			return cursor.getLong(0);
		} finally {
			if(cursor != null) cursor.close();
		}
	}

	/** DB テーブルから最も古いエントリを読み出して、RetryData クラスの形に詰め替えて返します */
    private RetryData fetchOldest (SQLiteDatabase db) {
    	Cursor cursor = null;
    	
    	try {
			// Ordering by the autoincrement id ascending with a limit of 1 returns the earliest
			// inserted row, which gives first-in, first-out order.
			cursor = db.query(TABLE_NAME, null, null, null, null, null, "id asc", "1");
			if (cursor.moveToFirst()) {
				long rowId = cursor.getLong(cursor.getColumnIndex("id"));
				String url = cursor.getString(cursor.getColumnIndex("url"));
				String event_date = cursor.getString(cursor.getColumnIndex("event_date"));
				String body = cursor.getString(cursor.getColumnIndex("body"));
				int count = cursor.getInt(cursor.getColumnIndex("count"));

				return new RetryData(rowId, url, event_date, body, count);
			}
			else {
				return null;
			}
		} finally {
			if(cursor != null) cursor.close();
		}
	}
	
	/** 指定された ID のイベントリクエストを消します */
	private boolean delete (SQLiteDatabase db, long id) {
        // Deletes by primary key, so at most one row goes; the result is true only when that row
        // existed.
        return db.delete(TABLE_NAME, "id = ?", new String[] {String.valueOf(id) }) > 0;
	}
}
