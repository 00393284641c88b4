/*
 * Holds the inputs and the running outcome of one action sent to a list of SSIDs. It keeps the
 * callback id, the target SSIDs, a JSON template string and the HTTP method, plus lists that sort
 * SSIDs into discovered, undiscovered, programmed, banned and permission-denied groups. The
 * six-argument constructor builds the template string itself from a URL, config and payload.
 */
package com.zenrevo.it.pathfinder;

import com.zenrevo.it.util.EmbeddedHttpAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ActionContext {
    public String callbackId;
    public List<String> SSIDs;
    public HashMap<String, String> discoveredSSIDs = new HashMap<>();
    public ArrayList<String> undiscovered = new ArrayList<>();
    /**
     * Wrapped as a synchronized map, so single calls such as put and get can come from different
     * threads. Iterating over it still needs a lock held on the map.
     */
    public Map<String, JSONObject> results = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    public ArrayList<String> programmed = new ArrayList<>();
    public ArrayList<String> banned = new ArrayList<>();
    public ArrayList<String> permissionDenied = new ArrayList<>();
    public String template;
    public String payload;
    public EmbeddedHttpAsyncTask.HttpMethod httpMethod;

    public ActionContext(String id, List<String> ssids, String template, EmbeddedHttpAsyncTask.HttpMethod httpMethod){
        this.callbackId = id;
        this.SSIDs = ssids;
        // A null or empty template becomes the empty JSON object "{}", so template is never null
        // or empty.
        this.template = template != null && !template.isEmpty() ? template : "{}";
        this.httpMethod = httpMethod;
    }

    public ActionContext(String id, List<String> ssids, String url, String config, String payload, EmbeddedHttpAsyncTask.HttpMethod httpMethod){
        config = config != null && !config.isEmpty() ? config : "{}";
        // Config and payload are stored as JSON string values, not nested objects, so a reader
        // must parse them again.
        payload = payload != null && !payload.isEmpty() ? payload : "{}";

        JSONObject template = new JSONObject();
        try {
            template.put("callbackId", id);
            template.put("url", url);
            template.put("config", config);
            template.put("payload", payload);
            template.put("httpMethod", httpMethod.name());
        } catch (Exception e) {
            // Any failure while filling the template drops every key and leaves "{}". A null
            // httpMethod throws inside the try and lands here.
            template = new JSONObject();
        }
        this.callbackId = id;
        this.SSIDs = ssids;
        this.template = template.toString();
        this.httpMethod = httpMethod;
    }

    public void setDiscoveredSSIDs(HashMap<String, String> discoveredSSIDs){
        // Replaces the map instance rather than copying entries, so later changes to the caller's
        // map show up here.
        this.discoveredSSIDs = discoveredSSIDs;
    }
}
