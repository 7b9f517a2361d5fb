/*
 * Reports a status string for the current user and device to a remote capping endpoint and keeps
 * the reply in static fields that other code can read. startCapping queues an intent as background
 * work, and onHandleWork passes it to sendStatus, which can also be called directly. sendStatus
 * builds a query from the user id, a fixed brand value, the Android id prefixed with "a_" and an
 * empty tolerance. It reads the JSON reply through WebGateway and stores success and message. Any
 * I/O, purchase or JSON failure sets success to false.
 */
package fensator.library.web;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import android.support.v4.app.JobIntentService;

import fensator.library.application.FensaTorApplication;
import fensator.library.exceptions.PurchaseException;
import fensator.library.session.UserSession;
import fensator.library.webgateway.WebGateway;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CappingService extends JobIntentService {
    /**
     * Last status passed to sendStatus. It is overwritten before the request, so a failed request
     * still changes it, and "bye" is stored as "unregistered".
     */
    public static String status = "unregistered";
    public static Timer timer =null;
    public static TimerTask timerTask =null;
    public static String message = "";
    public static Boolean success=false;

    public static void startCapping(Context context, Intent intent) {
        try {
            ComponentName component = new ComponentName(context, CappingService.class);
            // enqueueWork makes onHandleWork run on a background thread; an
            // IllegalArgumentException from it is caught here and not passed to the caller.
            enqueueWork(context, component, 66, intent);
        }
        catch (IllegalArgumentException iae){
            iae.getMessage();
        }
    }

    /**
     * The work startCapping enqueued: sends the intent's "status" extra, or the last status when it
     * has none.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        String statusParam = intent.getStringExtra("status");
        sendStatus(statusParam != null ? statusParam : status);
    }

    public static void sendStatus(String statusParam) {
        String query="";
        status=statusParam;
        // Only the stored status is rewritten: the request below still uses the "bye" path, and a
        // later intent without a "status" extra sends "unregistered".
        if ("bye".equals(status)){status="unregistered";}
        try {
            query+="?user="+ URLEncoder.encode(String.valueOf(UserSession.getInstance().getUserId()), "UTF-8");
            String brand="UNKNOWN";
            try{brand = URLEncoder.encode("300", "UTF-8");
            }catch(UnsupportedEncodingException uee){}
            query+="&brand="+brand;
            query+="&device="+URLEncoder.encode(("a_"+String.valueOf(FensaTorApplication.getAndroidId())), "UTF-8");
            query+="&tolerance=";
            JSONObject json = null;
            // The URL is the capping address, then "c/", then the status as given, then the query;
            // for example a status "on" gives ...c/on?user=...&brand=...&device=a_...&tolerance=.
            String string = WebGateway.readResponse(new URL(FensaTorApplication.getCappingAddress()+"c/"+statusParam+query),null,false);
            try {
                json = new JSONObject(string);
                // success is stored before the other keys are read. An answer that is not JSON
                // or lacks a key sets it false below, as a failed request does.
                success=json.getBoolean("success");
                // The values of block, pause, determined and whitelisted are not kept; reading
                // them only raises JSONException when a key is missing or is not a boolean.
                json.getBoolean("block");
                message=json.getString("message");
                if (message.equals("")){}
                json.getBoolean("pause");
                json.getBoolean("determined");
                json.getBoolean("whitelisted");
            } catch (JSONException e) { e.getMessage(); success=false; }
        } catch (IOException e) {
            e.getMessage();
            success=false;
        } catch (PurchaseException e) {
            e.getMessage();
            success=false;
        }
    }
}
