/*
 * Runs an ordered list of HTTP requests for one SSID, one at a time, over a given Network and
 * SSLContext, and tells a TemplateListener whether the whole list succeeded. Commands come from a
 * JSON template via parse or from addCommand, and serialize writes the template state, including
 * each command's response, back to JSON. executeSequence registers a broadcast receiver and sends
 * the first command. Each matching result broadcast records the response, then either stops on a
 * non-2xx status or sends the next command. The running, completed and failed flags are shared by
 * fail, reInitialize and that receiver.
 */
package com.zenrevo.it.pathfinder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Network;
import android.util.Log;

import com.zenrevo.it.secureToken.ProductKeyDecoration;
import com.zenrevo.it.secureToken.SecureTokenServer;
import com.zenrevo.it.secureToken.TokenDecoration;
import com.zenrevo.it.util.EmbeddedHttpAsyncTask;
import com.zenrevo.it.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Template {
    private final static String TAG = "wifimanager.Template";

    /**
     * Used both as the action the async task broadcasts its result under and as the receiver's
     * filter, so the two sides must agree on it.
     */
    public static final String HTTP_BROADCAST_ACTION = "TEMPLATE_EMBEDDED_HTTP_ASYNC_TASK";

    private String m_ssid;
    private boolean m_isSequenceRunning;
    private boolean m_isCompleted;
    private boolean m_isFailed;
    private boolean m_isInitialized;
    private TemplateListener m_listener;
    private ArrayList<HttpCommand> commandSequence;
    /**
     * The command whose response is awaited; while it is null the receiver ignores every
     * broadcast.
     */
    private HttpCommand m_processingCommand;
    private SSLContext m_sslContext;
    private Network m_network;
    private WeakReference<Activity> m_activity;
    private String m_ipAddress;

    /**
     * Starts with an empty SSID that parse may replace from the "ssid" key. The boolean from parse
     * is dropped, so a malformed template still builds an object holding the commands added before
     * the error.
     */
    public Template(JSONObject template, WeakReference<Activity> activity, Network network, TemplateListener listener, SSLContext sslContext) {
        this("", activity, network, listener,sslContext);
        parse(template);
    }

    /**
     * Leaves the network and SSL context null until init supplies them.
     */
    public Template(String ssid, WeakReference<Activity> activity, TemplateListener listener) {
        m_ssid=ssid;
        m_listener = listener;
        m_activity = activity;
        m_isSequenceRunning = false;
        m_processingCommand = null;
        m_isCompleted = false;
        m_isFailed = false;
        m_isInitialized = false;
    }

    public Template(String ssid, WeakReference<Activity> activity, Network network, TemplateListener listener, SSLContext sslContext) {
        m_ssid = ssid ;
        m_activity = activity;
        m_network = network;
        m_listener = listener;
        m_sslContext = sslContext;
        m_isSequenceRunning = false;
        m_processingCommand = null;
        m_isCompleted = false;
        m_isFailed = false;
        m_isInitialized = false;
    }

    /**
     * The IP address is only set here and is later passed into each request body. Setting
     * m_isInitialized is what makes isInitialized report true.
     */
    public void init(Network network, TemplateListener listener, SSLContext sslContext, String ipAddress) {
        m_network = network;
        m_listener = listener;
        m_sslContext = sslContext;
        m_isInitialized = true;
        m_ipAddress = ipAddress;
    }
    public String getSSID(){
        return m_ssid;
    }

    public boolean isRunning(){ return m_isSequenceRunning; }

    public boolean isCompleted(){ return m_isCompleted; }

    public boolean isFailed(){return m_isFailed;}

    public boolean isInitialized() {return m_isInitialized;}

    public enum Failure{
        NOT_FOUND,
        PK_AUTHENTICATION_ERROR,
        TOKEN_AUTHENTICATION_ERROR
    }

    /**
     * Gives the first command a synthetic response: 404 for NOT_FOUND, or 401 with a
     * WWW-Authenticate Bearer error of "pk" or "jwt" for the two authentication cases, always with
     * body "{}". The template flags are set to failed even when there are no commands.
     */
    public void fail(Failure failure){
        if(commandSequence!=null && !commandSequence.isEmpty()){
            HttpCommand failedCommand = commandSequence.get(0);
            switch(failure){
                case NOT_FOUND:
                    failedCommand.responseStatus = 404;
                    break;
                case PK_AUTHENTICATION_ERROR:
                    failedCommand.responseStatus = 401;
                    failedCommand.responseHeaders.put("WWW-Authenticate", "Bearer error=\"pk\"");
                    break;
                case TOKEN_AUTHENTICATION_ERROR:
                    failedCommand.responseStatus = 401;
                    failedCommand.responseHeaders.put("WWW-Authenticate", "Bearer error=\"jwt\"");
                    break;
            }
            failedCommand.responseMessage = "{}";
            failedCommand.completed = true;
            failedCommand.failed = true;
        }

        m_processingCommand = null;
        m_isSequenceRunning = false;
        m_isCompleted = true;
        m_isFailed = true;
    }


    /**
     * Clears the run state and each command's status and message so the sequence can run again;
     * response headers are kept. m_isInitialized goes back to false, so isInitialized reports
     * false until init is called again.
     */
    public void reInitialize() {
        m_isSequenceRunning = false;
        m_processingCommand = null;
        m_isCompleted = false;
        m_isFailed = false;
        m_isInitialized = false;
        for(HttpCommand command : commandSequence){
            command.completed = false;
            command.failed = false;
            command.responseStatus = 0;
            command.responseMessage = null;
        }
    }

    /**
     * Only "commands" is required; without it getJSONArray throws and parse returns false.
     * Commands are appended to any already held, not replacing them.
     */
    public boolean parse(JSONObject template) {
        try {
            if(template.has("ssid"))
                m_ssid = template.getString("ssid");
            if(template.has("running"))
                m_isSequenceRunning = template.getBoolean("running");
            if(template.has("completed"))
                m_isCompleted = template.getBoolean("completed");
            if(template.has("failed"))
                m_isFailed = template.getBoolean("failed");
            JSONArray commands = template.getJSONArray("commands");
            for(int i = 0; i<commands.length(); i++){
                HttpCommand command = new HttpCommand(commands.getJSONObject(i));
                // HttpCommand.parse logs and swallows its own errors, so a command left without a
                // url or a known httpMethod fails the template here, as it can't be sent.
                if (command.url == null || command.httpMethod == null)
                    return false;
                // addCommand renumbers commandId by position, overriding any commandId stored in
                // the JSON.
                addCommand(command);
            }

        } catch (Exception e) {
            Log.e(TAG, "MALFORMED JSON TEMPLATE");
            return false;
        }
        return true;
    }
    /**
     * If no command was ever added, the loop fails on the null list; the catch then returns output
     * with the flags and an empty commands array already in it.
     */
    public JSONObject serialize() {
        JSONObject output = new JSONObject();
        try {
            JSONArray commands = new JSONArray();
            output.put("ssid", m_ssid);
            output.put("running", m_isSequenceRunning);
            output.put("completed", m_isCompleted);
            output.put("failed", m_isFailed);
            output.put("commands", commands);

            for(HttpCommand command : commandSequence){
                commands.put(command.serialize());
            }

        } catch (Exception e) {
            Log.e(TAG, "MALFORMED JSON TEMPLATE");
            return output;
        }
        return output;
    }

    public ArrayList<HttpCommand> getCommandSequence(){
        // Created lazily, so callers always get a live list that they may add to directly.
        if(commandSequence == null) commandSequence = new ArrayList<>();
        return commandSequence;
    }


    public void addCommand(HttpCommand command){
        getCommandSequence().add(command);
        // Ids are 1-based positions: the first command added gets 1, the third gets 3.
        // getNextCommand finds the current command by this id.
        command.commandId = commandSequence.size();
    }

    public void addCommand(String bleId, String companyId,String url, String payload, String config, EmbeddedHttpAsyncTask.HttpMethod httpMethod) {
        // The -1 id is replaced by addCommand straight away. The command's callbackId becomes
        // bleId and companyId joined by "|".
        addCommand(new HttpCommand(-1, bleId, companyId, url, payload, config, httpMethod));
    }

    /**
     * Walks the list to the command whose id matches the one in flight and returns the one after
     * it. With ids 1, 2, 3 and command 2 in flight it returns 3. It returns null when the last
     * command is in flight, when no id matches, or when nothing is in flight.
     */
    private HttpCommand getNextCommand(){
        if(commandSequence ==null || m_processingCommand==null) return null;

        boolean isPreviousFound = false;
        for(HttpCommand command: commandSequence){
            if(isPreviousFound) return command;
            if(command.commandId == m_processingCommand.commandId) isPreviousFound = true;
        }
        return null;
    }

    private void executeCommand(HttpCommand command) {
        m_processingCommand = command;
        // The request parameters start as the command's own serialized fields.
        JSONObject params = command.serialize();
        EmbeddedHttpAsyncTask requestTask = new EmbeddedHttpAsyncTask(m_activity.get(), command.callbackId, m_sslContext, m_network, HTTP_BROADCAST_ACTION);

        try {
            JSONObject requestParams = EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody(command.config, command.url, command.payload,command.httpMethod.toString(), m_ssid, m_ipAddress);
            Iterator<String> keys = requestParams.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                // loop to get the dynamic key
                params.put(key, requestParams.getString(key));
            }
        }catch(JSONException ignored){}
        // Decorate the request with the authentication matching its request type; requests without a type are treated as "inv"
        String requestType = params.optString("requestType", null);
        if (requestType == null || requestType.equalsIgnoreCase("inv")) {
            TokenDecoration td = new TokenDecoration(this.m_activity.get(), SecureTokenServer.idType.BY_INV_TOKEN);
            td.setTokenDecorator(requestTask);
            ProductKeyDecoration pkd = new ProductKeyDecoration(this.m_activity.get(), this.m_ssid);
            pkd.setProductKeyDecorator(requestTask);
        } else if (requestType.equalsIgnoreCase("av")) {
            TokenDecoration td = new TokenDecoration(this.m_activity.get(), SecureTokenServer.idType.BY_AV_TOKEN);
            td.setTokenDecorator(requestTask);
        }
        // The result comes back asynchronously as a broadcast under HTTP_BROADCAST_ACTION carrying
        // the command's callbackId.
        requestTask.execute(params);
    }

    /**
     * Returns false with no side effects if a run is already going, there are no commands, or
     * there is no listener.
     */
    public boolean executeSequence(){
        Log.d(TAG, "Start Commands Sequence for template " +this.getSSID());
        if(m_isSequenceRunning) return false;
        if(commandSequence == null  || commandSequence.isEmpty()) return false;
        if(m_listener == null) return false;


        m_isSequenceRunning = true;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(HTTP_BROADCAST_ACTION);
        // The receiver is registered before the first request is sent so its result broadcast is
        // not missed. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        m_activity.get().registerReceiver(m_httpResponseReceiver, intentFilter,Context.RECEIVER_NOT_EXPORTED);

        executeCommand(commandSequence.get(0));

        return true;
    }

    private BroadcastReceiver m_httpResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null || !action.equalsIgnoreCase(HTTP_BROADCAST_ACTION)) return; // ignore other broadcasts
            if(m_processingCommand == null) return;

            String callbackId = intent.getStringExtra("requestCallbackId");
            // The match ignores case. Commands with the same bleId and companyId share a
            // callbackId, so telling them apart relies on only one being in flight.
            if(!m_processingCommand.callbackId.equalsIgnoreCase(callbackId)) return; // response belongs to another request

            m_processingCommand.completed = true;
            // A missing statusCode extra becomes -1, which the range check below treats as a
            // failure.
            m_processingCommand.responseStatus = intent.getIntExtra("statusCode", -1);
            m_processingCommand.responseMessage = intent.getStringExtra("message");
            try{
                String headers = intent.getStringExtra("responseHeaders");
                // Missing headers, or headers that are not valid JSON, both end up as an empty
                // map.
                if (headers == null) headers = "{}";
                m_processingCommand.responseHeaders = JsonUtils.joToHashmap(new JSONObject(headers));
            }catch (JSONException e){
                m_processingCommand.responseHeaders = new HashMap<>();
            }


            // Only 200–299 lets the run continue: 204 goes on, while 302 or -1 ends it. The error
            // JSON is captured before m_processingCommand is cleared, and the receiver is
            // unregistered before the listener is told.
            if(m_processingCommand.responseStatus<200 || m_processingCommand.responseStatus>299){
                m_processingCommand.failed = true;
                JSONObject error = m_processingCommand.serialize();
                m_processingCommand = null;
                m_isSequenceRunning = false;
                m_isCompleted = true;
                m_isFailed = true;
                m_activity.get().unregisterReceiver(m_httpResponseReceiver);
                m_listener.onTemplateSequenceFailed(Template.this.serialize(), error);
                return;
            }

            HttpCommand nextCommand = getNextCommand();
            if (nextCommand == null){
                m_processingCommand=null;
                m_isSequenceRunning = false;
                m_isCompleted = true;
                m_isFailed = false;
                m_activity.get().unregisterReceiver(m_httpResponseReceiver);
                // Success reports only the SSID, while failure above passes the whole serialized
                // template and the failing command.
                m_listener.onTemplateSequenceCompleted(m_ssid);
            }else{
                executeCommand(nextCommand);
            }
        }
    };

    public boolean isTemplateCompatibleToTheInverter(){
        // Always returns true.
        return true;
    }

    public interface TemplateListener {
        void onTemplateSequenceCompleted(String ssid);
        void onTemplateSequenceFailed(JSONObject template, JSONObject error);
    }


    /**
     * A non-static inner class, so each command is tied to the Template that created it.
     */
    public class HttpCommand {
        int commandId;
        String callbackId;
        public String url;
        String payload;
        String config;
        EmbeddedHttpAsyncTask.HttpMethod httpMethod;
        public boolean completed;
        public boolean failed;
        public int responseStatus;
        public String responseMessage;
        /**
         * This initializer is the only default the JSON constructor gets when "responseHeaders" is
         * absent.
         */
        public HashMap<String,String> responseHeaders = new HashMap<>();


        HttpCommand(int commandId, String bleId, String companyId, String url, String payload, String config, EmbeddedHttpAsyncTask.HttpMethod method){
            this.commandId = commandId;
            this.completed = false;
            this.failed = false;
            this.responseStatus = -1;
            this.responseMessage = "";
            this.responseHeaders = new HashMap<>();


            this.callbackId = bleId+"|"+companyId;
            this.url = url;
            this.payload = payload;
            // A null or empty config becomes "{}".
            if (config != null && !config.isEmpty()) {
                this.config = config;
            } else {
                this.config = "{}";
            }
            this.httpMethod = method;
        }

        /**
         * Fields missing from the JSON keep Java defaults: commandId 0, responseStatus 0 and
         * responseMessage null, unlike the -1 and "" set by the other constructor.
         */
        HttpCommand(JSONObject command){
            parse(command);
        }

        /**
         * callbackId, url and httpMethod are required. The first one missing, or an httpMethod
         * name that valueOf rejects, throws, and the catch leaves every later field unset. For
         * example, with no "url", both url and httpMethod stay null, which Template.parse then
         * rejects.
         */
        void parse(JSONObject command){
            try {
                callbackId = command.getString("callbackId");
                url = command.getString("url");
                // With no default given, optString returns "" when "payload" is absent.
                payload = command.optString("payload");
                config = command.optString("config", "{}");
                httpMethod = EmbeddedHttpAsyncTask.HttpMethod.valueOf(command.getString("httpMethod"));
                if(command.has("commandId"))
                    commandId = command.getInt("commandId");
                if(command.has("completed"))
                    completed = command.getBoolean("completed");
                if(command.has("failed"))
                    failed = command.getBoolean("failed");
                if (command.has("responseStatus"))
                    responseStatus = command.getInt("responseStatus");
                if (command.has("responseMessage"))
                    responseMessage = command.getString("responseMessage");
                if (command.has("responseHeaders"))
                    responseHeaders = JsonUtils.joToHashmap(command.optJSONObject("responseHeaders"));

            }catch(Exception e){
                Log.e(TAG, "MALFORMED JSON COMMAND: "+ e.getMessage());
            }
        }

        /**
         * An exception part-way, such as from a null httpMethod, is logged, and the keys already
         * put are still returned.
         */
        JSONObject serialize() {
            JSONObject output = new JSONObject();
            try {

                output.put("callbackId", callbackId);
                output.put("url", url);
                output.put("payload", payload);
                output.put("config", config);
                output.put("httpMethod", httpMethod.toString());
                output.put("commandId", commandId);
                output.put("completed", completed);
                output.put("failed", failed);
                output.put("responseStatus", responseStatus);
                output.put("responseMessage", responseMessage);
                output.put("responseHeaders", new JSONObject(responseHeaders));

            }catch (Exception e) {
                Log.e(TAG, "MALFORMED JSON TEMPLATE: "+e.getMessage());
            }
            return output;
        }
    }
}
