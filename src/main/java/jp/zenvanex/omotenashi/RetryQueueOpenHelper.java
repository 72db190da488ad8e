/*
 * Creates the SQLite storage behind RetryQueue. Passing a null name makes SQLiteOpenHelper keep
 * the database in memory, so queued retries live only as long as the open database does.
 */
package jp.zenvanex.omotenashi;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SDKのイベント送信エラー時にリトライするためのデータを保存するストレージを作成します。
 */
class RetryQueueOpenHelper extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;
    
    /** コンストラクタ (DB 名を指定しないため、メモリ上の DB になります) */
    public RetryQueueOpenHelper(){
    	super(Component.getInstance().getContext(),null,null,DB_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // These column names must match the ones RetryQueue reads and writes; the autoincrement id
        // gives the insertion order that fetchOldest sorts on.
        String sql = "create table requests ( " +
        		"id integer not null primary key autoincrement, " +
        		"url text not null, " +
        		"event_date text, " +  // イベントを行った時刻
        		"body text, " +  // POST Body
        		"count integer not null default 0" +  // リトライ回数を記録
        		");"; 
        db.execSQL(sql);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
