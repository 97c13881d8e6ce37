/*
 * Fetches a login token from a local service whose port LicensePortService supplies, and hands the
 * cached token out through getToken. getToken is synchronized, so concurrent callers wait for one
 * login instead of starting several, and it logs in again only when no token is held or the last
 * successful fetch is more than 25 minutes old. login never throws: every failure is logged and
 * leaves token and lastFetchTime as they were.
 */
package com.example.EmlReader.Service;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class AuthService {
    private static final Logger log = LoggerFactory.getLogger(AuthService.class);

    @Autowired
    LicensePortService licensePortService;
    
    @Autowired 
    private RestTemplate restTemplate;

    
    private String token;
    
    private long lastFetchTime = 0;
    /**
     * 25 × 60 × 1000 = 1,500,000 ms; a token fetched at minute 0 is reused through minute 25 and
     * replaced on the first call after that.
     */
    private static final long REFRESH_THRESHOLD_MS = 25 * 60 * 1000; // 25 minutes

    public synchronized String getToken() {
        long currentTime = System.currentTimeMillis();
        // Because a failed login does not advance lastFetchTime, the next call tries again;
        // meanwhile the caller gets the token held before, which is null if no login has
        // succeeded.
        if (token == null || (currentTime - lastFetchTime) > REFRESH_THRESHOLD_MS) {
            login();
        }
        return token;
    }

    private void login() {
    	
    	   // The port is read on every login, so a changed port is picked up at the next refresh.
    	   int licensePort = licensePortService.getPort();
    	    String url = "http://localhost:" + licensePort + "/auth/login";
    	    System.out.println(url);
    	    Map<String, String> body = new HashMap<>();
    	    body.put("Username", "admin");
    	    body.put("Password", "<PASSWORD>");

    	    try {
    	        log.info("[AUTH] Attempting login: {}", url);
    	        // Try posting to login
    	        @SuppressWarnings("unchecked")
    	        Map<String, Object> response = restTemplate.postForObject(
    	            url,
    	            body,
    	            Map.class
    	        );

              if (response != null) {
                  // The token may come as "token", "Token" or "accessToken"
                  log.info("[AUTH] Login response fields: {}", response.keySet());
                  // Keys are tried in this order and the first present wins; the value is cast to
                  // String, so a non-string value throws ClassCastException, which the catch below
                  // logs.
                  if (response.containsKey("token")) {
                      token = (String) response.get("token");
                  } else if (response.containsKey("Token")) {
                      token = (String) response.get("Token");
                  } else if (response.containsKey("accessToken")) {
                      token = (String) response.get("accessToken");
                  }
                  
                  if (token != null) {
                      log.info("[AUTH] Token received successfully.");
                      // The refresh clock moves only when a token is held after the lookup.
                      lastFetchTime = System.currentTimeMillis();
                  } else {
                      log.error("[AUTH] Login succeeded but no token field found in response.");
                  }
              } else {
                  log.error("[AUTH] Login returned empty response.");
              }
          } catch (Exception e) {
              log.error("[AUTH ERROR] Login failed: {}", e.getMessage(), e);
          }
    }
}
