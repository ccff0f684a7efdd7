package cn.fenbedex.talkmoment.framework.push;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.ResultCallback;

import fi.iki.elonen.NanoHTTPD;
import cn.fenbedex.corelib.core.Logger2;

public class TalkServer extends NanoHTTPD {

    private ResultCallback<Uri> uriListener;

    public TalkServer(int port) {
        super("127.0.0.2", port);
    }

    @Override
    public NanoHTTPD.Response serve(IHTTPSession session) {
        NanoHTTPD.Response response;

        Uri uri = Uri.parse(session.getUri());
        Logger2.log("jordan +++ session " + session.getQueryParameterString() + " path " + uri.getPath());

        if ("/main".equals(uri.getPath())) {
            if (uriListener != null) {
                uriListener.onResult(Uri.parse("example://app.example/main?" + session.getQueryParameterString()));
            }
        }

        JSONObject rs = new JSONObject();

        try {

            rs.put("err_no", "0");

            response = newFixedLengthResponse("" + rs.toString());
            response.addHeader("Access-Control-Allow-Origin", "*");
            response.addHeader("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept");
        } catch (JSONException e) {
            response = newFixedLengthResponse("<!DOCTYPE html><html><body>" +
                    "Sorry, Can't Found the page!" +
                    "</body></html>\n");
        }

        return response;
    }

    public void setUriListener(ResultCallback<Uri> uriListener) {
        this.uriListener = uriListener;
    }
}
