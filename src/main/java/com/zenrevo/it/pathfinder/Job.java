/*
 * Runs one batch of HTTP command sequences, one Template per SSID, and tracks how the batch ends.
 * A Job is built either from stored JSON (the form written by serialize) or from "definitions",
 * where each definition is copied once per SSID with host, device id and a per-SSID parameter
 * filled in. setCurrentIteration must come before executeJob: it initialises templates that have a
 * passphrase and picks the pivot template for the current SSID. executeJob starts up to ten
 * launchable templates, and each completion or failure callback starts the next one under m_lock.
 * When nothing is left in flight, the listener is told the job has finished.
 */
package com.zenrevo.it.pathfinder;

import android.app.Activity;
import android.net.Network;
import android.net.Uri;
import android.util.Log;

import com.zenrevo.it.util.DeviceUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Job implements Template.TemplateListener {
    /**
     * Upper bound on templates in flight at once; m_currentRequestCount is kept at or below it.
     */
    private static final int MAX_CONCURRENT_REQUEST = 10;
    private static final String TAG = "wifimanager.Job";
    private static final String TEMPLATE_URL_DEVICE_ID_PARAM_NAME = "<%id%>";
    private static final String TEMPLATE_TYPE_INCREMENTAL_IP_ADDRESS = "incremental_ip_address";
    private static final String TEMPLATE_TYPE_INCREMENTAL_IP_ADDRESS_PARAM_NAME =
            "<%ip_address%>";
    private static final String TEMPLATE_TYPE_CONFIGURE_RS_485 = "configure_rs_485";
    /**
     * The placeholder includes its JSON quotes, so a payload such as {"addr":"<%rs_485%>"} becomes
     * {"addr":12}, with a bare number in place of the quoted string.
     */
    private static final String TEMPLATE_TYPE_CONFIGURE_RS_485_PARAM_NAME = "\"<%rs_485%>\"";
    private static final String TEMPLATE_TYPE_LIST = "param_list";
    private static final String TEMPLATE_TYPE_LIST_PARAM_NAME = "<%param_list%>";
    private String m_callbackId;
    private List<String> m_addressees;
    private ArrayList<Template> m_templates;
    private String name;
    private boolean noStore;
    private WeakReference<Activity> m_activity;
    public JobListener m_listener;
    private boolean m_isJobRunning;
    private boolean m_isJobCompleted;
    private boolean m_isJobFailed;
    /**
     * Stored and restored through serialize and the JSON constructor, so progress survives a save
     * and reload.
     */
    private int templatesCompletedCount;
    /**
     * Number of templates started and not yet reported back. Read and written only while holding
     * m_lock.
     */
    private int m_currentRequestCount;
    private int templatesFailedCount;
    /**
     * Launchable count taken once when executeJob starts. While it is above 1, the pivot template
     * is skipped, so the pivot goes last.
     */
    private int m_launchableTemplateForCurrentIteration = 0;
    private boolean m_discovery_failed = false;
    private byte[] m_ipAddressBytes = new byte[]{(byte) 192, (byte) 168, 0x75, 0};
    /**
     * Template whose SSID matches the network currently joined, set by configurePivotTemplate. It
     * can be null when no template matches.
     */
    private Template m_pivotTemplate;
    private Network m_network;
    private final Object m_lock = new Object();
    private SSLContext m_sslContext;
    private boolean waitForJobExecution;

    /**
     * Rebuilds a job from its serialize() output, restoring flags and counters as they were saved.
     * Templates start with an empty SSID and get their real values from Template.parse. A missing
     * "templates" array throws JSONException to the caller.
     */
    public Job(JSONObject json, Activity activity, JobListener listener) throws JSONException {
        m_addressees = new ArrayList<>();
        m_listener = listener;
        m_activity = new WeakReference<>(activity);
        JSONArray templates = json.getJSONArray("templates");
        // serialize() writes a single SSID as a bare string, and none as no key.
        JSONArray addresses = json.optJSONArray("SSIDs");
        if (addresses == null && json.has("SSIDs"))
            addresses = new JSONArray().put(json.getString("SSIDs"));
        if (addresses != null) {
            for (int i = 0; i < addresses.length(); i++) {
                m_addressees.add(addresses.getString(i));
            }
        }
        m_callbackId = json.optString("jobId");
        templatesCompletedCount = json.optInt("templatesCompletedCount");
        templatesFailedCount = json.optInt("templatesFailedCount");
        waitForJobExecution = json.optBoolean("waitForJobExecution");
        name = json.optString("name");
        noStore = json.optBoolean("noStore");
        m_isJobRunning = json.optBoolean("running");
        m_isJobCompleted = json.optBoolean("completed");
        m_isJobFailed = json.optBoolean("failed");

        m_templates = new ArrayList<>();
        m_pivotTemplate = null;

        for (int i = 0; i < templates.length(); i++) {
            JSONObject template = templates.getJSONObject(i);
            // Built without a network or SSLContext; these reach the template later through init
            // in setCurrentIteration.
            Template client = new Template("", m_activity, this);
            client.parse(template);
            m_templates.add(client);
        }
    }

    /**
     * Builds a new job from a definitions document. Text that does not parse is treated as an
     * empty object, which yields a job with no templates and no addressees.
     */
    public Job(String json, String id, Activity activity, JobListener listener) {
        this.m_callbackId = id;
        JSONObject jobJson = null;
        try {
            jobJson = new JSONObject(json);
        } catch (Exception e) {
            jobJson = new JSONObject();
        }
        m_templates = new ArrayList<>();
        m_pivotTemplate = null;
        m_addressees = new ArrayList<>();
        m_listener = listener;
        m_activity = new WeakReference<>(activity);
        m_isJobRunning = false;
        m_isJobCompleted = false;
        m_isJobFailed = false;
        templatesCompletedCount = jobJson.optInt("templatesCompletedCount", 0);
        templatesFailedCount = jobJson.optInt("templatesFailedCount", 0);
        name = jobJson.optString("name");
        noStore = jobJson.optBoolean("noStore", false);
        waitForJobExecution = jobJson.optBoolean("waitForJobExecution", false);
        JSONArray definitions = jobJson.optJSONArray("definitions");
        if (definitions != null) {
            for (int i = 0; i < definitions.length(); i++) {
                try {
                    // A null entry or one without "ssids" throws here, and the catch below skips
                    // that whole definition.
                    JSONObject definition = definitions.optJSONObject(i);
                    JSONArray ssids = definition.getJSONArray("ssids");
                    for (int j = 0; j < ssids.length(); j++) {
                        String ssid = ssids.optString(j);
                        // The SSID is recorded before its template is built, so an SSID whose
                        // template fails to configure still counts toward the m_addressees.size()
                        // total used in the completion checks.
                        m_addressees.add(ssid);
                        // The id passed is the running addressee count over all definitions, not
                        // the index within this definition. For example, with two definitions of
                        // two SSIDs each, the second definition's SSIDs get ids 3 and 4.
                        configureTemplate(definition.toString(), ssid, m_addressees.size());
                    }
                } catch (Exception exception) {

                }
            }
        }
    }

    private int countLaunchableTemplatesForCurrentIteration() {
        int launchableTemplatesCount = 0;
        for (Template template : m_templates) {
            if (isTemplateLaunchable(template))
                launchableTemplatesCount++;
        }
        return launchableTemplatesCount;

    }

    /**
     * Copies one definition for one SSID and adds the resulting Template to m_templates. Any
     * exception, such as a URL with no host, a malformed IP address or a list value shorter than
     * id, skips this SSID's template without any report.
     */
    private void configureTemplate(String json, String ssid, int id) {
        try {
            JSONObject templateJson = new JSONObject(json);
            JSONObject param = templateJson.optJSONObject("param");
            String paramType = null;
            String startingValue = null;
            if (param != null) {
                paramType = param.optString("type");
                startingValue = param.optString("value");
            }
            JSONArray commands = templateJson.getJSONArray("commands");
            for (int i = 0; i < commands.length(); i++) {
                JSONObject command = commands.getJSONObject(i);
                String urlString = command.getString("url");
                Uri url = Uri.parse(urlString);
                urlString = urlString.replace(url.getHost(), ssid);
                if (urlString.contains(TEMPLATE_URL_DEVICE_ID_PARAM_NAME)) {

                    urlString = urlString.replace(TEMPLATE_URL_DEVICE_ID_PARAM_NAME,
                            DeviceUtil.extractDeviceId(ssid));
                }
                command.put("url", urlString);
                if (paramType != null) {
                    if (paramType.equalsIgnoreCase(TEMPLATE_TYPE_INCREMENTAL_IP_ADDRESS)) {
                        // With id 1 the starting address is used unchanged. Each later SSID gets
                        // the next address.
                        String newIpAddress = getNextIpAddress(id, startingValue);
                        command.put("payload", command.optString("payload").replace(
                                TEMPLATE_TYPE_INCREMENTAL_IP_ADDRESS_PARAM_NAME, newIpAddress));
                    } else if (paramType.equalsIgnoreCase(TEMPLATE_TYPE_CONFIGURE_RS_485)) {
                        String rs485Address = getNextRs485Address(id, startingValue);
                        command.put("payload", command.optString("payload").replace(
                                TEMPLATE_TYPE_CONFIGURE_RS_485_PARAM_NAME, rs485Address));
                    } else if (paramType.equalsIgnoreCase(TEMPLATE_TYPE_LIST)) {
                        String nextValue = getNextListValue(id, startingValue);
                        command.put("payload", command.optString("payload").replace(
                                TEMPLATE_TYPE_LIST_PARAM_NAME, nextValue));
                    }
                }
                // Tags each command's callbackId as "jobId|ssid".
                command.put("callbackId", m_callbackId + "|" + ssid);
                commands.put(i, command);
            }
            templateJson.put("commands", commands);
            // m_network and m_sslContext are still unset while the constructor runs, so these
            // templates get them later in setCurrentIteration.
            Template template = new Template(ssid, m_activity, m_network, this, m_sslContext);
            template.parse(templateJson);
            m_templates.add(template);
        } catch (Exception e) {
        }
    }

    private String getNextIpAddress(int id, String ipAddress) {
        String[] tokens = ipAddress.split("\\.");
        if (tokens.length != 4) throw new IllegalArgumentException();
        int numericAddress = (Integer.parseInt(tokens[0], 10) << 24) & 0xFF000000 |
                (Integer.parseInt(tokens[1], 10) << 16) & 0xFF0000 |
                (Integer.parseInt(tokens[2], 10) << 8) & 0xFF00 |
                Integer.parseInt(tokens[3], 10) & 0xFF;
        numericAddress += id - 1;
        StringBuilder result = new StringBuilder();
        for (int i = 3; i >= 0; --i) {
            result.append((numericAddress >> (8 * i)) & 0xFF);
            if (i != 0) {
                result.append(".");
            }
        }
        return result.toString();
    }

    private String getNextRs485Address(int id, String addressToIncrement) {
        try {
            // For example, a starting value of "10" with id 3 gives "12". A value that is not a
            // number gives the fixed text below, and that text is put into the payload.
            int newAddress = Integer.parseInt(addressToIncrement) + id - 1;
            return String.valueOf(newAddress);
        } catch (NumberFormatException e) {
            return "invalid_rs485_address";
        }
    }

    private String getNextListValue(int id, String value) {
        // Drops the first id characters, so "abcdef" with id 2 gives "cdef". If id is larger than
        // the length, substring throws and configureTemplate skips the template.
        return value.substring(id);
    }

    public String getCallbackId() {
        return m_callbackId;
    }

    public List<String> getAddressees() {
        return m_addressees;
    }

    public void setDiscoveryFailed(boolean val) {
        m_discovery_failed = val;
    }

    public boolean getDiscoveryFailed() {
        return m_discovery_failed;
    }

    /**
     * Must be called before executeJob. Only templates whose SSID has an entry in passphrases are
     * initialised, and the rest fail isTemplateLaunchable.
     */
    public void setCurrentIteration(HashMap<String, String> passphrases, String ssid,
                                    Network network, SSLContext context) {
        m_network = network;
        m_sslContext = context;
        try {
            for (Template template : m_templates) {
                String templateSsid = template.getSSID();
                if (passphrases.keySet().contains(templateSsid)) {
                    template.init(m_network, this, m_sslContext, passphrases.get(templateSsid));
                }
            }
        } catch (Exception e) {

        }

        configurePivotTemplate(ssid);
    }

    private void configurePivotTemplate(String ssid) {
        m_pivotTemplate = null;
        Log.d(TAG, "Pivot configuration. Current SSID: " + ssid);
        // The SSID match ignores case, and the first matching template becomes the pivot.
        for (Template t : m_templates) {
            if (t.getSSID().equalsIgnoreCase(ssid)) {
                m_pivotTemplate = t;
                Log.d(TAG, "Pivot configured: " + m_pivotTemplate.getSSID());
                break;
            }
        }
    }

    /**
     * Replaces all templates with those in jobJson. On a parse error it returns false, and
     * m_templates keeps whatever was added before the error.
     */
    public boolean parse(JSONObject jobJson) {
        m_templates.clear();
        m_pivotTemplate = null;
        try {
            JSONArray templates = jobJson.getJSONArray("templates");
            for (int i = 0; i < templates.length(); i++) {
                JSONObject templateJson = templates.getJSONObject(i);
                Template template = new Template(templateJson, m_activity, m_network, this, m_sslContext);
                m_templates.add(template);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "MALFORMED JSON JOB");
        }
        return false;
    }

    public JSONObject serialize() {
        JSONObject json = new JSONObject();
        try {
            JSONArray templatesJson = new JSONArray();
            for (Template t : m_templates) {
                templatesJson.put(t.serialize());
            }
            json.put("templates", templatesJson);
            json.put("running", m_isJobRunning);
            json.put("completed", m_isJobCompleted);
            json.put("failed", m_isJobFailed);
            json.put("templatesCompletedCount", templatesCompletedCount);
            json.put("templatesFailedCount", templatesFailedCount);
            json.put("waitForJobExecution", waitForJobExecution);
            json.put("name", name);
            json.put("noStore", noStore);
            for (String ssid : m_addressees) {
                // accumulate stores one SSID as a bare string and turns the value into an array
                // from the second SSID on. No SSIDs means no key. The JSON constructor reads all
                // three forms.
                json.accumulate("SSIDs", ssid);
            }
            json.put("jobId", m_callbackId);
        } catch (Exception e) {
            Log.e(TAG, "MALFORMED JSON JOB");
        }
        return json;
    }

    /**
     * Returns false if the job is already running, has no templates or has no listener. Otherwise
     * it marks the job running and launches templates until the cap is reached or none is left to
     * start. It returns true only if at least one request is in flight.
     */
    public boolean executeJob() {
        Log.d(TAG, "START JOB EXECUTION!");
        if (m_isJobRunning) {
            return false;
        }
        if (m_templates == null || m_templates.isEmpty()) {
            return false;
        }

        if (m_listener == null) {
            return false;
        }

        // Set before any launch and not cleared here if nothing starts. A later call then returns
        // false until a callback or fail() resets it.
        m_isJobRunning = true;

        m_launchableTemplateForCurrentIteration = countLaunchableTemplatesForCurrentIteration();

        synchronized (m_lock) {
            while (m_currentRequestCount < MAX_CONCURRENT_REQUEST) {
                if (startNextTemplate())
                    m_currentRequestCount++;
                else
                    break;
            }
        }

        return m_currentRequestCount > 0;
    }

    /**
     * Starts the first launchable template in list order and returns true once executeSequence
     * accepts one. A template whose executeSequence returns false is passed over in favour of the
     * next.
     */
    private boolean startNextTemplate() {
        for (Template currentTemplate : m_templates) {
            if (currentTemplate == m_pivotTemplate && m_launchableTemplateForCurrentIteration > 1)
                continue;
            if (startTemplate(currentTemplate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A template is launchable only if it is idle, not finished, initialised and compatible.
     */
    private boolean isTemplateLaunchable(Template template) {
        return (!template.isRunning() && !template.isCompleted() && !template.isFailed() &&
                template.isInitialized() && template.isTemplateCompatibleToTheInverter());
    }

    private boolean startTemplate(Template template) {
        if (isTemplateLaunchable(template)) {
            return template.executeSequence();
        }
        return false;
    }

    /**
     * Frees a slot and tries to fill it, all under m_lock. The listener is called outside the
     * lock, only by the callback that brings the in-flight count to zero.
     */
    @Override
    public void onTemplateSequenceCompleted(String ssid) {
        Log.d(TAG, "Template sequence COMPLETED for ssid " + ssid);

        int requestCount;
        synchronized (m_lock) {
            templatesCompletedCount += 1;
            m_currentRequestCount -= 1;
            if (startNextTemplate())
                m_currentRequestCount++;
            if (m_currentRequestCount == 0) {
                // nothing else is running: fall back to the pivot template
                if (m_pivotTemplate != null && isTemplateLaunchable(m_pivotTemplate)) {
                    if (startTemplate(m_pivotTemplate))
                        m_currentRequestCount++;
                }
            }
            requestCount = m_currentRequestCount;
        }

        if (requestCount == 0) {
            m_isJobRunning = false;
            // The listener is notified either way. m_isJobCompleted is set only when every
            // addressee is accounted for, for example 3 addressees with 2 completed and 1 failed.
            if ((templatesCompletedCount + templatesFailedCount) == m_addressees.size()) {
                m_isJobCompleted = true;
                m_listener.onJobCompleted(this);
            } else {
                m_listener.onJobCompleted(this);
            }
        }
    }

    /**
     * Same slot handling as the completion callback, but it also marks the whole job failed. Here
     * the pivot fallback needs no launchable check up front, because startTemplate makes that
     * check itself.
     */
    @Override
    public void onTemplateSequenceFailed(JSONObject sourceTemplate, JSONObject failedCommand) {
        Log.d(TAG, "Template sequence FAILED with command: " + failedCommand.toString() +
                " and for template: " + sourceTemplate.toString());
        int requestCount;
        synchronized (m_lock) {
            m_isJobFailed = true;
            templatesFailedCount += 1;
            m_currentRequestCount -= 1;
            if (startNextTemplate())
                m_currentRequestCount++;
            if (m_currentRequestCount == 0) {
                // nothing else is running: fall back to the pivot template
                if (m_pivotTemplate != null) {
                    if (startTemplate(m_pivotTemplate))
                        m_currentRequestCount++;
                }

            }
            requestCount = m_currentRequestCount;
        }
        if (requestCount == 0) {
            m_isJobRunning = false;
            if ((templatesCompletedCount + templatesFailedCount) == m_addressees.size()) {
                m_isJobCompleted = true;
                m_listener.onJobCompleted(this);
            } else {
                m_listener.onJobCompleted(this);
            }
        }

    }

    /**
     * Fails unfinished templates whose SSID is in notFoundSSIDs. An SSID is reported as an
     * authentication error only if it is also in notFoundSSIDs. The job is always marked failed
     * and not running, and the listener is always called.
     */
    public void fail(List<String> notFoundSSIDs, List<String> authFailedSSIDs) {
        for (Template template : m_templates) {
            if (!template.isCompleted()) {
                if (notFoundSSIDs.contains(template.getSSID())) {
                    Template.Failure reason = Template.Failure.NOT_FOUND;
                    if (authFailedSSIDs.contains(template.getSSID())) {
                        reason = Template.Failure.PK_AUTHENTICATION_ERROR;
                    }
                    template.fail(reason);
                    templatesFailedCount += 1;
                }
            }
        }
        m_isJobFailed = true;
        m_isJobRunning = false;
        if ((templatesCompletedCount + templatesFailedCount) == m_addressees.size()) {
            m_isJobCompleted = true;
            m_listener.onJobCompleted(this);
        } else {
            m_listener.onJobCompleted(this);
        }
    }

    /**
     * Does nothing unless the job is flagged failed. It clears the job flags, resets each failed
     * template and returns their SSIDs for a retry. templatesCompletedCount is left as it is.
     */
    public List<String> reinitializeFailedTemplates() {
        List<String> failedSSIDs = new ArrayList<>();
        if (!m_isJobFailed) {
            return failedSSIDs;
        }

        m_isJobFailed = false;
        m_isJobCompleted = false;
        m_isJobRunning = false;
        for (Template template : m_templates) {
            if (template.isFailed()) {
                template.reInitialize();
                templatesFailedCount -= 1;
                failedSSIDs.add(template.getSSID());
            }
        }
        if (templatesFailedCount != 0) {
            // Forces the failure counter to zero so that the completed-plus-failed check stays
            // comparable with the addressee count on the next run.
            templatesFailedCount = 0;
            Log.d(TAG, "SOMETHING WENT WRONG!!!! Failed Templates Count should be ZERO!!!!!!");
        }
        return failedSSIDs;
    }

    public boolean isJobFailed() {
        return m_isJobFailed;
    }

    public boolean isJobRunning() {
        return m_isJobRunning;
    }

    public boolean isJobCompleted() {
        return m_isJobCompleted;
    }

    public List<Template> getTemplates() {
        return this.m_templates;
    }

    public String getJobName() {
        return this.name;
    }

    public interface JobListener {
        void onJobCompleted(Job job);
    }
}
