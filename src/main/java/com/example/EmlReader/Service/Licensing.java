/*
 * Client for a licensing service on localhost, at a port that LicensePortService supplies, with
 * the configured tool id, module id and tool name in each URL. When AuthService has a token, it is
 * sent as a bearer header. Tool and module status are each cached for one minute per machine id
 * and tool id, in paired maps: one holds the value and one holds the fetch time.
 * getConversionLimit and checkItemStatusOnAdd build on the tool status, and getConversionLimit
 * also reads module status. Failed HTTP calls are caught and turned into fallback values instead
 * of being thrown.
 */
package com.example.EmlReader.Service;

import com.example.EmlReader.Model.CountLimitStatus;
import com.example.EmlReader.Model.ItemStatus;
import com.example.EmlReader.Model.LicenseStatus;
import com.example.EmlReader.Model.ModuleStatus;
import com.example.EmlReader.Model.PricingType;
import com.example.EmlReader.Model.SubscriptionRequestModel;
import com.example.EmlReader.utility.MachineIdUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Service
public class Licensing {
    /**
     * Queried on every URL build, so a changed port takes effect on the next request.
     */
    @Autowired
    LicensePortService portService;

    @Value("${app.tool.id}")
    private int toolId;

    @Value("${app.tool.module.id}")
    private int moduleId;

    @Value("${app.tool.name}")
    private String toolName;

    private String getBaseUrl() {
        return "http://localhost:" + portService.getPort() + "/Licences/Tools/";
    }

    private final RestTemplate restTemplate;
    private final AuthService authService;

    public Licensing(RestTemplate restTemplate, AuthService authService) {
        this.restTemplate = restTemplate;
        this.authService = authService;
    }

    // Cache for status to avoid excessive API calls
    private final ConcurrentHashMap<String, LicenseStatus> cachedStatuses = new ConcurrentHashMap<>();
    /**
     * Epoch-millisecond fetch time for each key in cachedStatuses. A cached status is used only
     * when this map also holds the key and the time is less than CACHE_DURATION_MS old.
     */
    private final ConcurrentHashMap<String, Long> lastFetchTimes = new ConcurrentHashMap<>();
    private static final long CACHE_DURATION_MS = 60 * 1000; // 1 minute cache

    /**
     * Returns the tool status, from cache when fresh. Example: fetched at t=1000, a call at
     * t=60999 sees 59999 < 60000 and uses the cache, while a call at t=61000 sees exactly 60000
     * and makes a new request.
     */
    public LicenseResponse tool_status() {
        try {
            String machineId = MachineIdUtils.getMachineId();
            long currentTime = System.currentTimeMillis();
            // Key has the form machineId_toolId, for example "M1_7". module_status builds the same
            // key but looks it up in its own maps.
            String cacheKey = machineId + "_" + toolId;

            // Check cache first
            if (cachedStatuses.containsKey(cacheKey)) {
                Long lastFetchTime = lastFetchTimes.get(cacheKey);
                if (lastFetchTime != null && (currentTime - lastFetchTime) < CACHE_DURATION_MS) {
                    return new LicenseResponse(cachedStatuses.get(cacheKey), null);
                }
            }

            // The "Days/15" segment is fixed, so only toolId and toolName vary between installs.
            String url = getBaseUrl() + toolId + "/" + toolName + "/Days/15";
            System.out.println("tool url: " + url);
            HttpHeaders headers = new HttpHeaders();

            String token = authService.getToken();
            // With no token the request goes out with no Authorization header at all.
            if (token != null) {
                headers.setBearerAuth(token);
            }

            HttpEntity<String> entity = new HttpEntity<>(headers);

            System.out.println("[API CALL] Fetching tool status for Machine: " + machineId);
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

            String statusValue = response.getBody();
            System.out.println("[API RESPONSE] Tool status value: " + statusValue);
            // Null or unrecognised bodies are handled by LicenseStatus.fromString, not here.
            LicenseStatus status = LicenseStatus.fromString(statusValue);

            // Cache the result with both the status and time
            cacheKey = machineId + "_" + toolId;
            // Only reached after a successful exchange and parse, so failures are never cached and
            // the next call retries the service.
            cachedStatuses.put(cacheKey, status);
            lastFetchTimes.put(cacheKey, currentTime);

            return new LicenseResponse(status, null);
        } catch (Exception e) {
            // Return demo as fallback
            System.err.println("[API ERROR] Tool API failed: " + e.getMessage());
            // Failure reports DEMO with the exception message in the second slot, while successful
            // paths pass null there. That lets callers tell a fallback DEMO from a real one.
            return new LicenseResponse(LicenseStatus.DEMO, e.getMessage());
        }
    }


    // Get conversion limit based on tool and module status
    public int getConversionLimit() {
        // Each of these two calls may make its own request if its cache is stale. Module status
        // matters only in the PROFESSIONAL branch.
        LicenseStatus toolStatus = tool_status().getStatus();
        ModuleStatus moduleStatus = module_status();

        // If tool is PROFESSIONAL and module is ACTIVE, no limits
        if (toolStatus == LicenseStatus.PROFESSIONAL && moduleStatus == ModuleStatus.ACTIVE) {
            System.out.println("[LICENSING] Status: PROFESSIONAL/ACTIVE – unlimited conversion.");
            // Integer.MAX_VALUE stands for no limit, so callers comparing counts against it never
            // hit the cap.
            return Integer.MAX_VALUE;
        }
        // If tool is DEMO, limit to only 25 msgs per folder
        else if (toolStatus == LicenseStatus.DEMO) {
            System.out.println("[LICENSING] Status: DEMO – limited to 25 items per folder.");
            // Applies whatever the module status is, including the DEMO fallback that tool_status
            // returns when the service is unreachable.
            return 25;
        }
        // For any other status
        else {
            System.out.println("[LICENSING] Status: " + toolStatus + " – conversion not allowed.");
            // Any other combination gets -1, for example PROFESSIONAL with a module that is not
            // ACTIVE, or DEMO_EXPIRED.
            return -1;
        }
    }

    /**
     * Checks run in a fixed order: DEMO succeeds before the email is even looked at, DEMO_EXPIRED
     * fails, a blank email fails, and only then is the service asked.
     */
    public CountLimitStatus countLimit(String itemEmail) {
        LicenseResponse response = tool_status();
        if(response.getStatus() == LicenseStatus.DEMO) {
            System.out.println("[LICENSING] Status is DEMO, bypassing count limit check.");
            return CountLimitStatus.SUCCESS;
        }
        if (response.getStatus() == LicenseStatus.DEMO_EXPIRED) {
            System.out.println("[LICENSING] Status is DEMO, bypassing count limit check.");
            return CountLimitStatus.FAILED;
        }
        if(itemEmail == null || itemEmail.trim().isEmpty()) {
            System.out.println("[LICENSING] Item email is empty, skipping count limit check.");
            return CountLimitStatus.FAILED;
        }
        String machineId = MachineIdUtils.getMachineId();
        String itemToUse = itemEmail.trim();
        // The trimmed email goes into the path with no URL encoding, unlike the item path in
        // checkItemStatusOnAdd.
        String url = String.format(getBaseUrl() +
                        "/Licences/%s/Tools/%d/Modules/%d/Items/%s",
                machineId,
                toolId,
                moduleId,
                itemToUse);

        HttpHeaders headers = new HttpHeaders();
        String token = authService.getToken();
        if (token != null) {
            headers.setBearerAuth(token);
        }

        HttpEntity<String> entity = new HttpEntity<>(headers);

        try {
            // console log to see url
            System.out.println("Fetching count limit: " + url);
            ResponseEntity<String> apiResponse = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

            String statusStr = apiResponse.getBody();

            if (statusStr != null) {
                try {
                    // Uppercasing the trimmed body lets any casing match a constant name, so
                    // "exist " becomes EXIST.
                    return CountLimitStatus.valueOf(statusStr.trim().toUpperCase());
                } catch (IllegalArgumentException e) {
                    // Fallback check
                    if ("Success".equalsIgnoreCase(statusStr.trim()))
                        return CountLimitStatus.SUCCESS;
                    if ("Exist".equalsIgnoreCase(statusStr.trim()))
                        return CountLimitStatus.EXIST;
                }
            }
            // Reached for a null body or text that matches no constant or fallback word.
            return CountLimitStatus.FAILED;
        } catch (Exception e) {
            System.err.println("[API ERROR] Count limit API failed: " + e.getMessage());
            // Any exception, including HTTP error statuses the RestTemplate raises, yields FAILED.
            return CountLimitStatus.FAILED;
        }
    }

    // Cache for module status to avoid excessive API calls
    private final ConcurrentHashMap<String, ModuleStatus> cachedModuleStatuses = new ConcurrentHashMap<>();
    /**
     * Parallel to lastFetchTimes but for module status, with the same one-minute freshness rule.
     */
    private final ConcurrentHashMap<String, Long> lastModuleFetchTimes = new ConcurrentHashMap<>();
    private static final long MODULE_CACHE_DURATION_MS = 60 * 1000; // 1 minutes cache

    /**
     * Same cache-then-fetch flow as tool_status, but returns the bare enum and falls back to
     * NOT_SUBSCRIBED on failure.
     */
    public ModuleStatus module_status() {
        String machineId = MachineIdUtils.getMachineId();
        long currentTime = System.currentTimeMillis();
        String cacheKey = machineId + "_" + toolId;

        // Check cache first
        if (cachedModuleStatuses.containsKey(cacheKey)) {
            Long lastFetchTime = lastModuleFetchTimes.get(cacheKey);
            if (lastFetchTime != null && (currentTime - lastFetchTime) < MODULE_CACHE_DURATION_MS) {
                return cachedModuleStatuses.get(cacheKey);
            }
        }
        // toolName appears twice: once after toolId and again after the module id.
        String url = getBaseUrl() + toolId + "/" + toolName + "/Modules/" + moduleId + "/" + toolName;
        System.out.println("module url: " + url);
        String token = authService.getToken();
        HttpHeaders headers = new HttpHeaders();

        if (token != null) {
            headers.setBearerAuth(token);
        }

        HttpEntity<String> entity = new HttpEntity<>(headers);

        try {
            System.out.println("[API CALL] Fetching module status for Machine: " + machineId);
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

            String statusValue = response.getBody();
            System.out.println("[API RESPONSE] Module status value: " + statusValue);
            ModuleStatus status = ModuleStatus.fromString(statusValue);

            cacheKey = machineId + "_" + toolId;
            cachedModuleStatuses.put(cacheKey, status);
            lastModuleFetchTimes.put(cacheKey, currentTime);
            System.out.println("Module status for Machine " + machineId + ": " + status);
            return status;
        } catch (Exception e) {
            System.err.println("[API ERROR] Module API call failed for Machine " + machineId + ": " + e.getMessage());
            // The fallback is not cached, so while the service is down every call tries the
            // request again.
            return ModuleStatus.NOT_SUBSCRIBED;
        }
    }

    /**
     * Posts the path as LicensePath and reports the outcome in the "status" key as SUCCESS,
     * ALREADY_ACTIVATED or FAILED. An "error" key is added only when an exception is caught.
     */
    public Map<String, Object> activateLicense(String path) {
        Map<String, Object> result = new HashMap<>();
        try {
            String url = getBaseUrl() + toolId + "/" + toolName + "/ActivateLicense";
            String token = authService.getToken();
            HttpHeaders headers = new HttpHeaders();
            if (token != null) {
                headers.setBearerAuth(token);
            }
            Map<String, String> body = new HashMap<>();
            body.put("LicensePath", path);
            HttpEntity<Map<String, String>> entity = new HttpEntity<>(body, headers);

            System.out.println("[API CALL] Activating license with path: " + path);
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
            System.out.println("[API RESPONSE] Activate license status: " + response.getStatusCode() + ", Body: " + response.getBody());

            if (response.getStatusCode().is2xxSuccessful()) {
                String respBody = response.getBody();
                // A 2xx body of "false" (trimmed, any case) means the license was already active.
                // Any other 2xx body, including null, counts as SUCCESS.
                if (respBody != null && "false".equalsIgnoreCase(respBody.trim())) {
                    result.put("status", "ALREADY_ACTIVATED");
                } else {
                    result.put("status", "SUCCESS");
                }
            } else {
                // With RestTemplate's default error handler, 4xx and 5xx responses throw and end
                // up in the catch below instead of here.
                result.put("status", "FAILED");
            }
            return result;
        } catch (Exception e) {
            System.err.println("[API ERROR] Activate license failed: " + e.getMessage());
            result.put("status", "FAILED");
            result.put("error", e.getMessage());
            return result;
        }
    }

    /**
     * Fills missing fields on the caller's model itself, not on a copy, then posts it. Returns the
     * raw response body, or null on any failure.
     */
    public String generateSubscriptionRequest(SubscriptionRequestModel requestModel) {
        try {
            // Build defaults if fields are missing
            if (requestModel == null)
                requestModel = new SubscriptionRequestModel();
            // Zero is treated as unset, so a caller-supplied module index of 0 is always replaced
            // by the configured moduleId.
            if (requestModel.getModuleIndex() == 0)
                requestModel.setModuleIndex(moduleId);
            if (requestModel.getModelName() == null)
                requestModel.setModelName(toolName);
            if (requestModel.getPricingType() == null)
                requestModel.setPricingType(PricingType.ACCOUNT);

           // The service is sent a one-element list, not a single object.
           List<SubscriptionRequestModel> requestList= List.of(requestModel);

            String url = getBaseUrl() + toolId + "/" + toolName + "/GenerateSubscriptionRequest";
            System.out.println("generate url:" + url);
            String token = authService.getToken();
            HttpHeaders headers = new HttpHeaders();
            if (token != null) {
                headers.setBearerAuth(token);
            }

            HttpEntity<List<SubscriptionRequestModel>> entity = new HttpEntity<>(requestList, headers);
            System.out.println("[API CALL] Generating subscription request at: " + url);
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
            return response.getBody();
        } catch (Exception e) {
            System.err.println("[API ERROR] Generate subscription request failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Non-PROFESSIONAL statuses return true with no request. Under PROFESSIONAL the path must be
     * non-blank and the service must answer SUCCESS or EXIST.
     */
    public boolean checkItemStatusOnAdd(String itemFilePath) {
        try {
            LicenseStatus toolStatus = tool_status().getStatus();
            if (toolStatus != LicenseStatus.PROFESSIONAL) {
                System.out.println("[LICENSING] checkItemStatusOnAdd skipped – status is "
                        + toolStatus + ". Existing limit logic applies.");
                return true;
            }
            if (itemFilePath == null || itemFilePath.trim().isEmpty()) {
                System.err.println("[LICENSING] checkItemStatusOnAdd: itemFilePath is null/empty.");
                return false;
            }

            // Form encoding makes the path a single segment. For example, "C:\mail\a b.eml"
            // becomes "C%3A%5Cmail%5Ca+b.eml".
            String encodedItemId = URLEncoder.encode(itemFilePath.trim(), StandardCharsets.UTF_8);

            String url = getBaseUrl() + toolId + "/" + toolName + "/Modules/" + moduleId + "/" + toolName + "/ItemId/" + encodedItemId;
            System.out.println("[API CALL] checkItemStatusOnAdd URL: " + url);

            HttpHeaders headers = new HttpHeaders();
            String token = authService.getToken();
            if (token != null) {
                headers.setBearerAuth(token);
            }

            HttpEntity<String> entity = new HttpEntity<>(headers);

            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

            String statusStr = response.getBody();

            // A null result from parsing is treated as not allowed, as is any status other than
            // SUCCESS or EXIST.
            ItemStatus status = ItemStatus.fromStringOrInt(statusStr);

            boolean allowed = false;
            if (response.getStatusCode().is2xxSuccessful() && status != null) {
                if (status == ItemStatus.SUCCESS || status == ItemStatus.EXIST) {
                    allowed = true;
                }
            }
            System.out.println("[API RESPONSE] checkItemStatusOnAdd → allowed=" + allowed
                    + " for item: " + itemFilePath);
            if (!allowed) {
                System.out.println("[LICENSING] License limit reached for item: " + itemFilePath);
                // Caught by the generic catch below, so the caller gets false and the log shows
                // "License limit reached".
                throw new RuntimeException("License limit reached");
            }
            return allowed;
        } catch (HttpClientErrorException ex) {
            System.err.println("[API ERROR] checkItemStatusOnAdd HTTP error: "
                    + ex.getStatusCode() + " – " + ex.getResponseBodyAsString());
            return false;
        } catch (Exception e) {
            System.err.println("[API ERROR] checkItemStatusOnAdd failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Activate an online license key against the Licensing API.
     * Endpoint: /Licences/Tools/{toolId}/{toolName}/ActivateLicenseKey
     */
    public boolean activateOnlineLicenseKey(String licenseKey) {
        try {
            String url = getBaseUrl() + toolId + "/" + toolName + "/ActivateLicenseKey";
            String token = authService.getToken();
            HttpHeaders headers = new HttpHeaders();
            // JSON is set explicitly so the map body is serialised as a JSON object.
            headers.setContentType(MediaType.APPLICATION_JSON);
            if (token != null) {
                headers.setBearerAuth(token);
            }

            Map<String, Object> body = new HashMap<>();
            body.put("LicenseKey", licenseKey);
            // ModuleId is sent as a number, since the map holds the int value.
            body.put("ModuleId", moduleId);

            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(body, headers);

            System.out.println("[API CALL] Activating online license key");
            ResponseEntity<Boolean> response = restTemplate.exchange(url, HttpMethod.POST, entity, Boolean.class);
            System.out.println("[API RESPONSE] Status: " + response.getStatusCode());

            // True only for a 2xx status with a body that is exactly true. A null or false body
            // returns false.
            return response.getStatusCode().is2xxSuccessful() && Boolean.TRUE.equals(response.getBody());
        } catch (HttpClientErrorException ex) {
            System.err.println("[API ERROR] " + ex.getResponseBodyAsString());
            return false;
        } catch (Exception e) {
            System.err.println("[API ERROR] Activate license key failed: " + e.getMessage());
            return false;
        }
    }



}
