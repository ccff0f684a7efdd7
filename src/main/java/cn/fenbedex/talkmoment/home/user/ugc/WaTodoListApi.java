package cn.fenbedex.talkmoment.home.user.ugc;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;
import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.StringUtils;

public class WaTodoListApi
{

    public static void postTodoList( final WaTodoListView.WaTodoListModel todoList,
                                     final ArgErrorCallback<WaTodoListView.WaTodoListModel> callback )
    {
        // An empty or failed serialization returns without calling the callback, so the caller
        // gets no reply at all.
        String postData = serializeTodoList( todoList );
        if( StringUtils.isEmpty( postData ) )
        {
            return;
        }

        String apiPath = "https://api.service.example/group/todo/post";
        ApiClient.postUncached( apiPath, postData, new ApiClient.ResultCallback()
        {
            @Override
            public void onResult( Exception exception, String response )
            {
                // Network failure and a missing body both report an error with a null model; a
                // null body gets a built exception, so the error argument is not null.
                if( exception != null || response == null )
                {
                    callback.onError( exception != null ? exception : new Exception( "response is null" ), null );
                    return;
                }
                // Non-success replies report a generic error; the server's own message is not
                // passed on.
                if( !ClickGuard.isSuccess( response ) )
                {
                    callback.onError( new Exception( "error code is not zero" ), null );
                    return;
                }

                // Only the object extracted by ClickGuard.parseObject is parsed; it is turned back
                // into a string because parseTodoList takes text.
                WaTodoListView.WaTodoListModel model = parseTodoList( ClickGuard.parseObject( response ).toString() );
                if( model == null )
                {
                    callback.onError( new JSONException( "todo list convert error" ), null );
                    return;
                }
                // Success uses the same onError method, with a null error and the parsed model.
                callback.onError( null, model );
            }
        } );
    }

    /**
     * Follows the same flow as postTodoList; only the endpoint differs.
     */
    public static void putTodoList( final WaTodoListView.WaTodoListModel todoList,
                                    final ArgErrorCallback<WaTodoListView.WaTodoListModel> callback )
    {
        String postData = serializeTodoList( todoList );
        if( StringUtils.isEmpty( postData ) )
        {
            return;
        }

        String apiPath = "https://api.service.example/group/todo/put";
        ApiClient.postUncached( apiPath, postData, new ApiClient.ResultCallback()
        {
            @Override
            public void onResult( Exception exception, String response )
            {
                if( exception != null || response == null )
                {
                    callback.onError( exception != null ? exception : new Exception( "response is null" ), null );
                    return;
                }

                if( !ClickGuard.isSuccess( response ) )
                {
                    callback.onError( new Exception( "error code is not zero" ), null );
                    return;
                }

                WaTodoListView.WaTodoListModel model = parseTodoList( ClickGuard.parseObject( response ).toString() );
                if( model == null )
                {
                    callback.onError( new JSONException( "todo list convert error" ), null );
                    return;
                }
                callback.onError( null, model );
            }
        } );
    }

    public static void putTodoItem( WaTodoListView.WaTodoListItemModel todoItem,
                                    final ArgErrorCallback<WaTodoListView.WaTodoListItemModel> callback )
    {

        // The item is serialized first; an empty result returns silently, as in the list methods.
        String postData = JsonHelper.toJson( todoItem );
        if( StringUtils.isEmpty( postData ) )
        {
            return;
        }

        JSONObject postJson = new JSONObject();
        try
        {
            // Body shape: {"uid": ..., "action": "status", "item": {...the serialized item...}}.
            postJson.put( "uid", AppSettings.getUid() );
            postJson.put( "action", "status" );
            JSONObject itemJson = new JSONObject( postData );
            postJson.put( "item", itemJson );
        } catch( JSONException e )
        {
            e.printStackTrace();
        }

        String apiPath = "https://api.service.example/group/todo/item/put";
        ApiClient.postUncached( apiPath, postJson.toString(), new ApiClient.ResultCallback()
        {
            @Override
            public void onResult( Exception exception, String response )
            {
                if( exception != null || response == null )
                {
                    callback.onError( exception != null ? exception : new Exception( "response is null" ), null );
                    return;
                }
                if( !ClickGuard.isSuccess( response ) )
                {
                    callback.onError( new Exception( "error code is not zero" ), null );
                    return;
                }
                // Unlike the list calls, the item is mapped straight from the parsed object
                // without going back through a string.
                WaTodoListView.WaTodoListItemModel model =
                        JsonHelper.fromJsonObject( WaTodoListView.WaTodoListItemModel.class, ClickGuard.parseObject( response ) );
                if( model == null )
                {
                    callback.onError( new JSONException( "todo item convert error" ), null );
                    return;
                }
                callback.onError( null, model );
            }
        } );

    }

    public static String serializeTodoList( WaTodoListView.WaTodoListModel todoList )
    {
        try
        {
            // Serializes the list's own fields, then replaces "list" with an array of individually
            // serialized items; a JSONException yields null, which callers check with
            // StringUtils.isEmpty before sending.
            String dataJson = JsonHelper.toJson( todoList );
            JSONObject postJson = new JSONObject( dataJson );
            JSONArray itemsArr = new JSONArray();
            for( WaTodoListView.WaTodoListItemModel todoItem : todoList.list )
            {
                itemsArr.put( new JSONObject( JsonHelper.toJson( todoItem ) ) );
            }
            postJson.put( "list", itemsArr );
            return postJson.toString();
        } catch( JSONException e )
        {
            return null;
        }
    }

    public static WaTodoListView.WaTodoListModel parseTodoList( String todoListJson )
    {
        try
        {
            JSONObject dataJson = new JSONObject( todoListJson );
            WaTodoListView.WaTodoListModel todoList = JsonHelper.fromJsonObject( WaTodoListView.WaTodoListModel.class, dataJson );
            // Items are rebuilt from the "list" array whatever fromJsonObject did with that field;
            // a missing array leaves an empty list, not null.
            JSONArray itemJsonArr = dataJson.optJSONArray( "list" );
            todoList.list = new ArrayList<>();
            for( int i = 0; itemJsonArr != null && i < itemJsonArr.length(); i++ )
            {
                WaTodoListView.WaTodoListItemModel todoItem = JsonHelper.fromJsonObject( WaTodoListView.WaTodoListItemModel.class, itemJsonArr.optJSONObject( i ) );
                // Every entry is added, even when conversion returns null, so the list length
                // matches the array length.
                todoList.list.add( todoItem );
            }
            return todoList;
        } catch( JSONException e )
        {
            // Malformed JSON yields null, which the API callbacks report as a convert error.
            e.printStackTrace();
            return null;
        }
    }

}
