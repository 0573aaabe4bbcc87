// Stands in for com.google.android.exoplayer2.database.StandaloneDatabaseProvider (ExoPlayer 2.15+;
// only 2.14.2 is served here). 2.14's ExoDatabaseProvider plays the same role but is final, so this
// hands both calls to one.
package com.google.android.exoplayer2.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class StandaloneDatabaseProvider implements DatabaseProvider {

    private final ExoDatabaseProvider provider;

    public StandaloneDatabaseProvider(Context context) {
        provider = new ExoDatabaseProvider(context);
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return provider.getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return provider.getReadableDatabase();
    }
}
