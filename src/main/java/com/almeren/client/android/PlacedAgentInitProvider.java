/*
 * Initializes the agent from a content provider's onCreate, which Android calls at application
 * startup before Application.onCreate. Every data operation is a stub that returns null or 0.
 */
package com.almeren.client.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.almeren.client.android.persistent.PlacedDiagnosticsReceiver;

/**
 * A simple {@link ContentProvider} used only to initialize the agent.
 * This {@link ContentProvider} never stores any data.
 */
public class PlacedAgentInitProvider extends ContentProvider
{

    @Override
    public boolean onCreate()
    {

        Context context = getContext();

        // Called to create the core instance before the diagnostics receiver is registered and the
        // agent is started.
        PlacedAgentCore.getInstance(context);

        // Register the diagnostics receiver.
        PlacedDiagnosticsReceiver receiver = PlacedDiagnosticsReceiver.getInstance();

        receiver.register(context);

        // Start the agent.
        AgentLauncher.startAgent(context);
        return false;
    }

    @Override
    public Cursor query(Uri uri,
                        String[] projection, String selection,
                        String[] selectionArgs, String sortOrder)
    {
        // Queries return no cursor, since nothing is stored.
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri,
                      ContentValues contentValues, String selection,
                      String[] selectionArgs)
    {
        return 0;
    }
}
